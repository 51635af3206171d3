/*
 * Checks that IMDatabase.saveMessage keeps one copy of a message saved twice. The check covers
 * three things: the rowid given on the first save, the stored message count and the unread count
 * for the chat.
 */
package com.quaralia.mobileim.storage;

import static org.junit.Assert.assertEquals;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileim.model.IMChatMsgModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A rule of the message store that no chat job reaches: a message that arrives twice is stored once. */
@RunWith(RobolectricTestRunner.class)
public class IMDatabaseTest {

    @Test
    public void theSameMessageArrivingTwiceIsStoredOnce() {
        // Sets the application context and the current user GUID config value before any storage
        // call is made.
        AppUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        ConfigManager.setConfigValue("MOA_KEY_UserGuid", "u1");
        IMChatMsgModel m = new IMChatMsgModel();
        m.msgid = "a";
        m.content = "text a";
        m.sender_userid = "2";
        m.receiver_userid = "1";
        m.chattype = "0";
        m.msgtype = "0";
        m.isshow = "0";
        m.sendtime = "2024-05-06 10:00:01";
        // The first save fills in m.rowid. The second save of the same model must leave that rowid
        // unchanged.
        IMDatabase.saveMessage(m, "1");
        int first = m.rowid;
        IMDatabase.saveMessage(m, "1");
        assertEquals(first, m.rowid);
        // Both counts are keyed by chat partner "2" and chat type "0", the sender_userid and
        // chattype set above. A count of 1 shows the second save added neither a row nor an unread
        // entry.
        assertEquals(1, IMDatabase.countMessages("2", "0"));
        assertEquals(1, IMDatabase.countUnreadForChat("2", "0"));
    }
}
