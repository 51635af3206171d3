/*
 * Drives MOACollectionActivity against a local server that Session.start runs once for the class.
 * Each test logs in and builds the screen, then waits until the list shows at least two entries.
 * Category add, rename and delete go through the nav bar's right button, the long-press action
 * sheet and confirm dialogs. Each change is checked on screen in categoryNames and in the server's
 * Store. Another test opens a category, opens and deletes its favourite, then backs out. The last
 * reaches the screen from the mail list's popup menu.
 */
package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaralia.frame.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Session;
import standin.StandInServer;
import standin.Store;

/** Favourites from the screen against the stand-in: categories, items (open, delete), reached from the mail list menu. */
@RunWith(RobolectricTestRunner.class)
public class MOACollectionActivityTest {
    /**
     * Shared by every test in the class: started in startServer and stopped in stopServer.
     */
    private static StandInServer server;
    private MOACollectionActivity screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Session.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        Session.login(server, "zhangsan", "111111");
        screen = Robolectric.buildActivity(MOACollectionActivity.class).setup().get();
        // The list is filled asynchronously, so tests begin only once the two categories are
        // shown.
        Session.waitFor(() -> screen.lv.getAdapter().getCount() >= 2);
    }

    /**
     * Reads category names from the server's store in stored order, so assertions see the server
     * side, not the screen.
     */
    private static List<String> storedCategories() {
        List<String> names = new ArrayList<String>();
        for (Store.FavCategory c : server.getStore().favCategories) {
            names.add(c.CategoryName);
        }
        return names;
    }

    /** Types the name into the latest dialog and confirms it. */
    private static void enterName(String name) {
        // Expects the name prompt to be the latest AlertDialog and its custom view to be the
        // EditText itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void longClick(int position) {
        // Calls the list's long-click listener directly, passing no row view and the position as
        // the id.
        screen.lv.getOnItemLongClickListener().onItemLongClick(screen.lv, null, position, position);
    }

    /** Picks an entry of the action sheet the long press opened. */
    private static void sheet(int index) {
        // Walks from the dialog's content frame to its first child and clicks the entry at index.
        // In the tests below, 0 leads to a rename prompt and 1 to a delete confirmation.
        View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(index).performClick();
    }

    @Test
    public void categoriesAreAddedRenamedAndDeleted() throws Exception {
        // Only the two seeded categories exist at the start, in this order.
        assertEquals("[工作邮件, 学习资料]", screen.categoryNames.toString());
        // The right nav button prompts for a new category. The new one is appended last, both on
        // screen and in the store.
        screen.getNbBar().nbRight.performClick();
        enterName("会议纪要");
        Session.waitFor(() -> screen.categoryNames.size() == 3);
        assertEquals("[工作邮件, 学习资料, 会议纪要]", storedCategories().toString());

        longClick(screen.categoryNames.indexOf("会议纪要"));
        sheet(0);
        enterName("会议记录");
        Session.waitFor(() -> screen.categoryNames.contains("会议记录"));
        // The rename keeps the category in place, at store position 2.
        assertEquals("会议记录", storedCategories().get(2));

        longClick(screen.categoryNames.indexOf("会议记录"));
        sheet(1);
        // Delete asks for confirmation. Only after the positive button does the store go back to
        // the two seeded categories.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Session.waitFor(() -> screen.categoryNames.size() == 2);
        assertEquals("[工作邮件, 学习资料]", storedCategories().toString());
    }

    @Test
    public void aCategoryListsItsFavouritesWhichOpenAndDelete() throws Exception {
        // Clicking the first category swaps the list to its favourites and sets the title to the
        // category name. One row is expected.
        shadowOf(screen.lv).performItemClick(0);
        Session.waitFor(() -> screen.lv.getAdapter().getCount() == 1);
        assertEquals("工作邮件", screen.getNbBar().nbTitle.getText().toString());
        View row = screen.lv.getAdapter().getView(0, null, screen.lv);
        assertEquals("技术部周报", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("邮件", ((TextView) row.findViewById(R.id.tvType)).getText().toString());

        // The same position now opens the favourite. A mail favourite starts MOAMailDetailActivity
        // with its GUID in the MAILGUID extra.
        shadowOf(screen.lv).performItemClick(0);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(MOAMailDetailActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("m-3", mail.getStringExtra("MAILGUID"));

        // A long press on a favourite goes straight to a confirm dialog, with no action sheet.
        // Once it is confirmed, the server holds no favourites.
        longClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Session.waitFor(() -> screen.lv.getAdapter().getCount() == 0);
        assertEquals(0, server.getStore().favs.size());

        // The first back returns to the category list and its title without finishing. Only the
        // second back finishes the screen.
        screen.getNbBar().nbBack.performClick();
        assertEquals("收藏夹", screen.getNbBar().nbTitle.getText().toString());
        assertFalse(screen.isFinishing());
        screen.getNbBar().nbBack.performClick();
        assertEquals(true, screen.isFinishing());
    }

    @Test
    public void theMailListMenuOpensTheFavourites() {
        MOAMailListActivity list = Robolectric.buildActivity(MOAMailListActivity.class).setup().get();
        // The right nav button opens a popup window. Its first child holds the menu entries.
        list.getNbBar().nbRight.performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) menu.getChildAt(0)).getChildAt(3).performClick(); // 写邮件 未读邮件 任务邮件 收藏夹
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(MOACollectionActivity.class.getName(), intent.getComponent().getClassName());
        // The favourites are opened with no "flag" extra.
        assertNull(intent.getStringExtra("flag"));
    }
}
