/*
 * Covers MOAMainActivity after setUp logs in against a local server shared by the class. openMain
 * builds the screen and waits until the Key_Syn_Time config value is no longer empty. Tests then
 * check the sync ring and the MQTT service start, a stalled sync being stopped on destroy, and the
 * alerts tab with its counts and badge. They also check the app grid's badges and launches, tab
 * switching with double-back exit, the left menu, and a refused silent re-login. started()
 * consumes and returns the class name of the next activity main started, so each click's target is
 * read once.
 */
package com.quaralia.mobileoa.actys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.service.FrmMqttService;
import com.quaralia.mobileim.actys.IMGroupsActivity;
import com.quaralia.mobileoa.frgs.FrmMainTabbarFragment;
import com.quaralia.mobileoa.frgs.FrmMessageAlertsFragment;
import com.quaralia.mobileoa.model.MOAMessageInfoModel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Session;
import standin.StandInServer;

/** The main frame after login: sync ring, tabs with their badges, app grid, left menu, silent re-login, exit. */
@RunWith(RobolectricTestRunner.class)
public class MOAMainActivityTest {
    private static StandInServer server;
    /**
     * Set by openMain or by the test itself, then read by tab and started.
     */
    private MOAMainActivity main;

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
    }

    private void openMain() throws Exception {
        main = Robolectric.buildActivity(MOAMainActivity.class).setup().get();
        // Tests that rely on synced data start only after this wait.
        Session.waitFor(() -> !"".equals(ConfigManager.getConfigValue("Key_Syn_Time")));
    }

    private View tab(int index) {
        // Tabs are the children of the tab bar layout, in display order.
        return ((LinearLayout) main.findViewById(R.id.frm_maintabbar_tabs)).getChildAt(index);
    }

    private String started() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstSyncShowsTheRingThenMqttStartsOnceSynced() throws Exception {
        openMain();
        // On a first sync the progress ring is visible right after the screen opens. After five
        // seconds of main-looper time it is gone, a success toast shows, and FrmMqttService has
        // been started.
        assertEquals(View.VISIBLE, main.findViewById(R.id.circleProgressbarLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, main.findViewById(R.id.circleProgressbarLayout).getVisibility());
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
        assertEquals(FrmMqttService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());

        // With Key_Syn_Time now set, a second main screen shows no ring yet still starts
        // FrmMqttService.
        main = Robolectric.buildActivity(MOAMainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.circleProgressbarLayout).getVisibility());
        assertEquals(FrmMqttService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aStalledFirstSyncStopsPollingWithTheMainScreen() throws Exception {
        ActivityController<MOAMainActivity> screen;
        synchronized (server.getStore()) { // the contacts sync is not answered
            // Set up while the Store's monitor is held, so the sync request cannot complete while
            // the screen lives.
            screen = Robolectric.buildActivity(MOAMainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Destroying the screen with the sync still outstanding must leave no message 0 queued
            // on its handler.
            screen.pause().stop().destroy();
            assertFalse(screen.get().handler.hasMessages(0));
        }
        // Once the monitor is released, the pending request completes and the sync time is still
        // stored.
        Session.waitFor(() -> !"".equals(ConfigManager.getConfigValue("Key_Syn_Time")));
    }

    @Test
    public void alertsTabShowsCountsAndOpensTheMail() throws Exception {
        openMain();
        final ListView list = (ListView) main.findViewById(R.id.frm_message2alerts_list);
        final TextView badge = (TextView) tab(0).findViewById(R.id.frm_maintabbar_tips);
        // The alert list fills asynchronously. The wait needs both the single row and the visible
        // tab badge.
        Session.waitFor(() -> list.getAdapter().getCount() == 1 && badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // Mail tips show 1 and to-do tips 2 from the server's seeded data.
        assertEquals("1", ((TextView) main.findViewById(R.id.frm_message2alerts_mailtips)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.frm_message2alerts_todotips)).getText().toString());
        list.getAdapter().getView(0, null, list); // bound again, as on a scroll
        // The item's Content still holds the full text after the extra bind.
        assertEquals("已完成需求分析，正在开发。", ((MOAMessageInfoModel) list.getAdapter().getItem(0)).Content);

        // The to-do tip opens MOATodoListActivity.
        main.findViewById(R.id.frm_message2alerts_todo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MOATodoListActivity.class.getName(), started());
        // Clicking the alert opens the mail with GUID m-2. The alert then leaves the list, the
        // badge hides, and the server's alerts are empty.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(MOAMailDetailActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("m-2", mail.getStringExtra("MAILGUID"));
        Session.waitFor(() -> list.getAdapter().getCount() == 0 && badge.getVisibility() == View.GONE);
        assertTrue(server.getStore().alerts.isEmpty());
    }

    @Test
    public void noLongerRemindWithNoAlertTotalStoredYet() throws Exception {
        openMain();
        Session.waitFor(() -> !"".equals(ConfigManager.getConfigValue("SYS_ALERT_MESSAGE")));
        ConfigManager.setConfigValue("SYS_ALERT_MESSAGE", ""); // as when the count request failed
        // A new alerts fragment is attached to the content frame so noReMind can be called on it.
        FrmMessageAlertsFragment alerts = new FrmMessageAlertsFragment();
        main.getFragmentManager().beginTransaction().add(android.R.id.content, alerts).commit();
        shadowOf(Looper.getMainLooper()).idle();
        alerts.noReMind("al-none");
        // With no stored total, dismissing an unknown alert id leaves "0" stored rather than an
        // empty value.
        Session.waitFor(() -> "0".equals(ConfigManager.getConfigValue("SYS_ALERT_MESSAGE")));
    }

    @Test
    public void appGridShowsBadgesAndStartsEachApp() throws Exception {
        openMain();
        // The to-do count is stored under MOATodoListActivity's class name. The grid tab is opened
        // only once it reads "2".
        Session.waitFor(() -> "2".equals(ConfigManager.getConfigValue(MOATodoListActivity.class.getName())));
        tab(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final GridView grid = (GridView) main.findViewById(R.id.frm_mainapp_grid);
        Session.waitFor(() -> grid.getAdapter().getCount() == 6);
        View todo = grid.getAdapter().getView(1, null, grid);
        // Cell 1 is the to-do app, and its badge shows that count of 2.
        assertEquals("2", ((TextView) todo.findViewById(R.id.tvTips)).getText().toString());
        String[] screens = { MOAMailListActivity.class.getName(), MOATodoListActivity.class.getName(),
                MOANetdiskActivity.class.getName(), MOAScheduleActivity.class.getName(),
                MOAWebInfoCategoryActivity.class.getName(), IMGroupsActivity.class.getName() };
        // Cells map in order to the screens above. Each click waits first for the cell's icon to
        // be loaded.
        for (int i = 0; i < screens.length; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            final ImageView icon = (ImageView) cell.findViewById(R.id.ivIcoImg);
            Session.waitFor(() -> icon.getDrawable() != null); // the app's icon from the office server
            grid.performItemClick(cell, i, 0);
            assertEquals(screens[i], started());
        }
    }

    @Test
    public void eachTabOpensAndBackTwiceExits() throws Exception {
        openMain();
        // Tabs are clicked from last to first. After each click, only the clicked tab's fragment
        // is visible.
        for (int i = 3; i >= 0; i--) {
            tab(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < 4; j++) {
                assertEquals(i == j, FrmMainTabbarFragment.tabModels[j].fragment.isVisible());
            }
        }
        // changeTips with "5" shows that text on tab 3's badge. With "0" it hides the badge.
        FrmMainTabbarFragment.mainTabbarFragment.changeTips(3, "5");
        assertEquals("5", ((TextView) tab(3).findViewById(R.id.frm_maintabbar_tips)).getText().toString());
        FrmMainTabbarFragment.mainTabbarFragment.changeTips(3, "0");
        assertEquals(View.GONE, tab(3).findViewById(R.id.frm_maintabbar_tips).getVisibility());

        // The first back only keeps the screen open. The second back finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void leftMenuOpensAndStartsItsScreens() throws Exception {
        openMain();
        View menu = main.findViewById(R.id.id_left_menu);
        int[] entries = { R.id.setItem, R.id.collectionItem, R.id.headImageView };
        String[] screens = { MOASettingActivity.class.getName(), MOACollectionActivity.class.getName(),
                MOAUserInfoShowActivity.class.getName() };
        // The menu header shows the logged-in user's name.
        assertEquals("张三", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
        for (int i = 0; i < entries.length; i++) {
            ((MOABaseFragment) FrmMainTabbarFragment.tabModels[0].fragment).getNbBar().nbBack.performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            main.findViewById(entries[i]).performClick();
            assertEquals(View.GONE, menu.getVisibility());
            assertEquals(screens[i], started());
        }
    }

    @Test
    public void refusedSilentReloginLeadsBackToLogin() throws Exception {
        // Changing the stored password makes the silent re-login on opening main be refused, which
        // shows a dialog.
        ConfigManager.setConfigValue("MOA_KEY_Password", "changed");
        main = Robolectric.buildActivity(MOAMainActivity.class).setup().get();
        Session.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Its button starts the login screen, finishes main, and clears the stored password.
        button(dialog.getWindow().getDecorView()).performClick();
        assertEquals(MOALoginActivity.class.getName(), started());
        assertTrue(main.isFinishing());
        assertEquals("", ConfigManager.getConfigValue("MOA_KEY_Password"));
    }

    /**
     * Depth-first search for the first Button in child order. It stops at the first match and
     * returns null when the tree holds none.
     */
    private static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        Button found = null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = button(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
