/*
 * Robolectric test of the group flow in IM mode 2, run against a server that Session starts once
 * for the class. It picks HX in the platform settings, logs in, opens the contacts tab's group
 * list, taps the only visible group and sends messages in its chat. The helpers read the chat
 * screen by child position, so they depend on its layout order.
 */
package com.quaralia.easeim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hyphenate.chat.EMGroup;
import com.hyphenate.ui.GroupChatActivity;
import com.quaralia.easeim.adapter.EMGroupAdapter;
import com.quaralia.frame.R;
import com.quaralia.mobileoa.actys.MOABaseFragment;
import com.quaralia.mobileoa.actys.MOAMainActivity;
import com.quaralia.mobileoa.actys.MOASetPlatform;
import com.quaralia.mobileoa.frgs.FrmMainTabbarFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Session;
import standin.StandInServer;

/** IM mode 2 (the cloud IM SDK, played by its stand-in): the groups tab and a group's chat. */
@RunWith(RobolectricTestRunner.class)
public class EaseImJobsTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Session.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void idle() {
        // Flushes pending main-looper work after each test so it does not leak into the next one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chat screen's views: title, message list, input bar. */
    private static ViewGroup chat(Intent intent) {
        GroupChatActivity screen = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        // Takes the first child of the content frame; send and rows rely on the title sitting at
        // 0, the list at 1 and the input bar at 2.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void send(ViewGroup chat, String text) {
        ViewGroup bar = (ViewGroup) chat.getChildAt(2);
        ((EditText) bar.getChildAt(0)).setText(text);
        // Child 0 of the bar is the EditText and child 1 is the send button.
        bar.getChildAt(1).performClick();
    }

    private static List<Object> rows(ListView lv) {
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            // Groups become their names so the rows can be compared as one string; other items go
            // in as they are.
            rows.add(item instanceof EMGroup ? ((EMGroup) item).getGroupName() : item);
        }
        return rows;
    }

    @Test
    public void groupsTabListsTheUsersSeededGroupsAndATapOpensTheGroupChat() throws Exception {
        Session.point(server);
        MOASetPlatform settings = Robolectric.buildActivity(MOASetPlatform.class).setup().get();
        ((RadioButton) settings.findViewById(R.id.rb_hx)).setChecked(true);
        // Saving HX before login and before the main activity is built makes the main screen start
        // in that IM mode.
        settings.findViewById(R.id.btn_save).performClick();
        Session.login(server, "wangwu", "333333");
        MOAMainActivity main = Robolectric.buildActivity(MOAMainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.frm_maintabbar_tabs)).getChildAt(2).performClick();
        // Idles so the tab switch has run before its fragment is read from tabModels.
        shadowOf(Looper.getMainLooper()).idle();
        MOABaseFragment contacts = (MOABaseFragment) FrmMainTabbarFragment.tabModels[2].fragment;
        Session.click(contacts.getNbBar().getNBCustomView(), "群组");
        final ListView lv = (ListView) contacts.getView().findViewById(R.id.lv);
        // The list is filled later, so the test polls until the group adapter is in place and has
        // rows.
        Session.waitFor(() -> lv.getAdapter() instanceof EMGroupAdapter && lv.getAdapter().getCount() > 0);
        assertEquals("[项目组]", rows(lv).toString()); // 王五 is not in the room 接口讨论

        lv.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ViewGroup chat = chat(intent);
        assertEquals("项目组", ((TextView) chat.getChildAt(0)).getText().toString());
        send(chat, "下午三点开会");
        // A whitespace-only message is expected to add no row.
        send(chat, "   ");
        send(chat, "收到");
        assertEquals("[下午三点开会, 收到]", rows((ListView) chat.getChildAt(1)).toString());
        // A new screen built from the same intent shows the same two messages, so they outlive the
        // first activity.
        assertEquals("[下午三点开会, 收到]", rows((ListView) chat(intent).getChildAt(1)).toString());
    }
}
