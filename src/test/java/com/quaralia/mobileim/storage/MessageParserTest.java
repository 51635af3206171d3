/*
 * Feeds MessageParser JSON payloads of several kinds: a chat message, a file transfer, a group
 * file upload, a group upload object, and room and group-member removals. Each parsed message is
 * flattened by line into one pipe-joined string, so all seven fields are compared in a single
 * assertion. filestate is checked on its own. The removal payloads are checked by the ids they
 * yield.
 */
package com.quaralia.mobileim.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quaralia.mobileim.model.IMChatMsgModel;

import org.junit.Test;

/**
 * The payload rules the receive path rests on.
 */
public class MessageParserTest {

    @Test
    public void chatFileAndGroupFilePayloadsBecomeMessages() {
        // A plain chat message gets chat type "0", message type "0" and an empty filestate. A
        // sendtime written with slashes comes back with dashes.
        IMChatMsgModel chat = MessageParser.parseChatMessage("{\"chat\":{\"sendmessage\":{\"id\":\"m1\","
                + "\"content\":\"hi\",\"sender\":\"2\",\"receiver\":\"1\",\"sendtime\":\"2024/05/06 07:08:09\"}}}");
        assertEquals("m1|hi|2|1|0|0|2024-05-06 07:08:09", line(chat));
        assertEquals("", chat.filestate);

        // A sendfile payload gets message type "1" and filestate "1". Its filename, including the
        // surrounding markers, becomes the content unchanged.
        IMChatMsgModel file = MessageParser.parseChatMessage("{\"filetrans\":{\"sendfile\":{\"id\":\"m2\","
                + "\"filename\":\"[Msg_File]a.pdf[/Msg_File]\",\"filesize\":\"12\",\"sender\":\"2\",\"receiver\":\"1\","
                + "\"sendtime\":\"2024-05-06 07:08:09\"}}}");
        assertEquals("m2|[Msg_File]a.pdf[/Msg_File]|2|1|0|1|2024-05-06 07:08:09", line(file));
        assertEquals("1", file.filestate);

        // For a group file the memberid becomes the sender, the groupid the receiver and the
        // uploadtime the sendtime. The chat type is "1".
        IMChatMsgModel groupFile = MessageParser.parseChatMessage("{\"groupsharefiles\":{\"uploadfile\":{"
                + "\"groupid\":\"g1\",\"id\":\"m3\",\"filename\":\"b.doc\",\"filesize\":\"5\",\"memberid\":\"3\","
                + "\"uploadtime\":\"2024-05-06 07:08:09\"}}}");
        assertEquals("m3|b.doc|3|g1|1|1|2024-05-06 07:08:09", line(groupFile));

        // A chat payload with only an id gives null rather than a partly filled message.
        assertNull(MessageParser.parseChatMessage("{\"chat\":{\"sendmessage\":{\"id\":\"m4\"}}}"));
    }

    @Test
    public void uploadAndGroupChangePayloads() {
        // superobjectcode becomes the content. Message type stays "0" while filestate is "1".
        IMChatMsgModel upload = MessageParser.parseUploadSuperObject("{\"groupchat\":{\"uploadsuperobject\":{"
                + "\"groupid\":\"g1\",\"id\":\"m5\",\"superobjectcode\":\"[FileName]p-m5.jpg[/FileName]\","
                + "\"sender\":\"2\",\"sendtime\":\"2024-05-06 07:08:09\"}}}");
        assertEquals("m5|[FileName]p-m5.jpg[/FileName]|2|g1|1|0|2024-05-06 07:08:09", line(upload));
        assertEquals("1", upload.filestate);

        assertEquals("r7", MessageParser.parseRemovedId("{\"rooms\":{\"removeroom\":{\"roomid\":\"r7\"}}}"));
        // The removed member comes back as a two-element array: group id first, then member id.
        assertArrayEquals(new String[] { "g1", "3" }, MessageParser.parseRemovedMember(
                "{\"groups\":{\"removegroupmember\":{\"groupid\":\"g1\",\"memberid\":\"3\"}}}"));
    }

    /**
     * Field order is msgid, content, sender, receiver, chattype, msgtype, sendtime, joined with
     * "|".
     */
    private static String line(IMChatMsgModel m) {
        return m.msgid + "|" + m.content + "|" + m.sender_userid + "|" + m.receiver_userid + "|" + m.chattype + "|"
                + m.msgtype + "|" + m.sendtime;
    }
}
