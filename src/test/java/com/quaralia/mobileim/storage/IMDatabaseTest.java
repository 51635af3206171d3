package com.quaralia.mobileim.storage;

import static org.junit.Assert.assertEquals;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileim.model.IMChatMsgModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Messages and sessions as the chat list, the chat window and the session actions use them.
 * Current user "1"; peers "2" and "3"; group "g1".
 */
@RunWith(RobolectricTestRunner.class)
public class IMDatabaseTest {

    @Before
    public void setUp() {
        AppUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        ConfigManager.setConfigValue("MOA_KEY_UserGuid", UUID.randomUUID().toString());
        save("a", "2", "1", "0", "0", "2024-05-06 10:00:01");
        save("b", "1", "2", "0", "1", "2024-05-06 10:00:02");
        save("c", "2", "1", "0", "0", "2024-05-06 10:00:03");
        save("d", "3", "1", "0", "0", "2024-05-06 10:00:04");
        save("e", "2", "g1", "1", "0", "2024-05-06 10:00:05");
    }

    private static IMChatMsgModel save(String id, String from, String to, String type, String isshow, String time) {
        IMChatMsgModel m = new IMChatMsgModel();
        m.msgid = id;
        m.content = "text " + id;
        m.sender_userid = from;
        m.receiver_userid = to;
        m.chattype = type;
        m.msgtype = "0";
        m.isshow = isshow;
        m.sendtime = time;
        IMDatabase.saveMessage(m, "1");
        return m;
    }

    private static String ids(List<IMChatMsgModel> list) {
        String s = "";
        for (IMChatMsgModel m : list) {
            s += m.msgid;
        }
        return s;
    }

    @Test
    public void sessionsShowTheLatestMessageOfEachChatWithItsUnreadCount() {
        // the same message arriving twice is stored once
        IMChatMsgModel again = save("c", "2", "1", "0", "0", "2024-05-06 10:00:03");
        assertEquals(IMDatabase.findMessageId("c", "text c"), again.rowid);

        List<IMChatMsgModel> sessions = IMDatabase.getFriendSessions();
        Collections.sort(sessions);
        assertEquals("edc", ids(sessions));
        assertEquals(4, IMDatabase.countUnreadMessages());
        assertEquals(2, IMDatabase.countUnreadForChat("2", "0"));
        assertEquals(1, IMDatabase.countUnreadForChat("g1", "1"));
    }

    @Test
    public void openingAChatLoadsItOldestFirstMarksItReadAndPagesByRow() {
        List<IMChatMsgModel> latest = IMDatabase.loadRecentMessages("2", "", 2, false, "0");
        assertEquals("bc", ids(latest));
        assertEquals(1, IMDatabase.countUnreadForChat("2", "0"));

        List<IMChatMsgModel> older = IMDatabase.loadRecentMessages("2", "" + latest.get(0).rowid, 20, false, "0");
        assertEquals("a", ids(older));
        assertEquals(0, IMDatabase.countUnreadForChat("2", "0"));

        save("f", "2", "1", "0", "0", "2024-05-06 10:00:06");
        assertEquals("f", ids(IMDatabase.loadRecentMessages("2", "" + latest.get(1).rowid, 1, true, "0")));
        assertEquals(4, IMDatabase.countMessages("2", "0"));
    }

    @Test
    public void sessionActionsMarkReadDeleteAndClear() {
        IMDatabase.markMessagesRead("0", "3");
        assertEquals(0, IMDatabase.countUnreadForChat("3", "0"));

        // deleting a session keeps its history, read
        assertEquals(1, IMDatabase.deleteFriend("2", "0"));
        assertEquals("ed", ids(IMDatabase.getFriendSessions()));
        assertEquals(3, IMDatabase.countMessages("2", "0"));
        assertEquals(1, IMDatabase.countUnreadMessages());

        assertEquals(1, IMDatabase.deleteMessagesByMsgId("a"));
        assertEquals(2, IMDatabase.countMessages("2", "0"));

        IMDatabase.clearAll();
        assertEquals(0, IMDatabase.getFriendSessions().size());
        assertEquals(0, IMDatabase.countMessages("g1", "1"));
    }
}
