/*
 * Turns JSON pushes from the server into IMChatMsgModel objects or id strings. Each method picks a
 * branch by the literal start of the raw string, so the top-level key must come first with no
 * leading whitespace. parseChatMessage and parseUploadSuperObject return null on any exception.
 * parseRemovedId returns an empty string, and parseRemovedMember returns whatever ids it read
 * before failing. chattype is "0" for single chat, "1" for group and "2" for multi-person room;
 * msgtype is "0" for text and "1" for file. sendtime is normalized to "yyyy-MM-dd HH:mm:ss".
 */
package com.quaralia.mobileim.storage;

import com.quaralia.mobileim.model.IMChatMsgModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * ClassName: MessageParser <br/>
 * Description: json数据的解析工具.
 */
public class MessageParser {

    /**
     * Chat and room messages take their content from sendmessage. File messages take it from
     * sendfile or uploadfile and use filename as content. Shared files name the sender by memberid
     * and the time by uploadtime. With an unknown prefix, sendtime stays null, so the contains
     * call throws and the result is null.
     */
    public static IMChatMsgModel parseChatMessage(String dataJson) {
        JSONObject sendmessage = null;
        JSONObject jsonroot = null;
        SimpleDateFormat sdf = null;
        Date t = null;

        IMChatMsgModel entity = new IMChatMsgModel();
        try {
            jsonroot = new JSONObject(dataJson);
            sendmessage = jsonroot;
            // The match is on the raw text, not the parsed keys, so key order and spacing in the
            // payload decide the branch.
            if (dataJson.startsWith("{\"chat\":")) {
                sendmessage = jsonroot.getJSONObject("chat").getJSONObject("sendmessage");
                entity.content = sendmessage.getString("content");
                entity.receiver_userid = sendmessage.getString("receiver");
                entity.sender_userid = sendmessage.getString("sender");
                entity.sendtime = sendmessage.getString("sendtime");
                entity.chattype = "0";// 聊天类型为单聊
                entity.msgtype = "0";
            } else if (dataJson.startsWith("{\"filetrans\":")) {
                sendmessage = jsonroot.getJSONObject("filetrans").getJSONObject("sendfile");
                entity.content = sendmessage.getString("filename");
                entity.receiver_userid = sendmessage.getString("receiver");
                entity.filesize = sendmessage.getString("filesize");
                entity.sender_userid = sendmessage.getString("sender");
                entity.sendtime = sendmessage.getString("sendtime");
                // File entries start with filestate "1".
                entity.filestate = "1";
                entity.msgtype = "1";// 消息类型为文件
                entity.chattype = "0";
            } else if (dataJson.startsWith("{\"groupchat\":")) {
                sendmessage = jsonroot.getJSONObject("groupchat").getJSONObject("sendmessage");
                entity.content = sendmessage.getString("content");
                entity.receiver_userid = sendmessage.getString("groupid");
                entity.sender_userid = sendmessage.getString("sender");
                entity.sendtime = sendmessage.getString("sendtime");
                entity.msgtype = "0";
                entity.chattype = "1";// 聊天类型为群聊
            } else if (dataJson.startsWith("{\"roomchat\":")) {
                sendmessage = jsonroot.getJSONObject("roomchat").getJSONObject("sendmessage");
                entity.content = sendmessage.getString("content");
                entity.receiver_userid = sendmessage.getString("roomid");
                entity.sender_userid = sendmessage.getString("sender");
                entity.sendtime = sendmessage.getString("sendtime");
                entity.msgtype = "0";
                entity.chattype = "2";// 聊天类型为多人会话
            } else if (dataJson.startsWith("{\"groupsharefiles\":")) {
                sendmessage = jsonroot.getJSONObject("groupsharefiles").getJSONObject("uploadfile");
                entity.content = sendmessage.getString("filename");
                entity.receiver_userid = sendmessage.getString("groupid");
                entity.filesize = sendmessage.getString("filesize");
                entity.sender_userid = sendmessage.getString("memberid");
                entity.sendtime = sendmessage.getString("uploadtime");
                entity.filestate = "1";
                entity.msgtype = "1";// 消息类型为文件
                entity.chattype = "1";// 聊天类型为群聊
            } else if (dataJson.startsWith("{\"roomsharefiles\":")) {
                sendmessage = jsonroot.getJSONObject("roomsharefiles").getJSONObject("uploadfile");
                entity.content = sendmessage.getString("filename");
                entity.receiver_userid = sendmessage.getString("roomid");
                entity.filesize = sendmessage.getString("filesize");
                entity.sender_userid = sendmessage.getString("memberid");
                entity.sendtime = sendmessage.getString("uploadtime");
                entity.filestate = "1";
                entity.msgtype = "1";// 消息类型为文件
                entity.chattype = "2";// 聊天类型为多人会话
            }

            // id is read from whichever inner object the branch selected; for an unmatched prefix
            // that is the root object.
            entity.msgid = sendmessage.getString("id");
            // Slashes become dashes so slash-separated dates parse with the pattern below.
            if (entity.sendtime.contains("/")) {
                entity.sendtime = entity.sendtime.replace("/", "-");
            }
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // Parsing and formatting again pads single-digit fields with zeros. If parsing
                // fails, t stays null, format throws, and the outer catch returns null.
                t = sdf.parse(entity.sendtime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            entity.sendtime = sdf.format(t);

        } catch (Exception ex) {
            // Null tells callers the payload could not be parsed.
            entity = null;
            ex.printStackTrace();
        }
        return entity;
    }

    /**
     * Handles superobject uploads for single, group and room chat. Only the receiver key and
     * chattype differ between branches. id, content from superobjectcode, sender and sendtime are
     * read afterwards from the selected object. The result is always msgtype "0" with filestate
     * "1", and sendtime is normalized as in parseChatMessage.
     */
    public static IMChatMsgModel parseUploadSuperObject(String dataJson) {
        JSONObject superobjectchat = null;
        JSONObject uploadSuperObject = null;

        IMChatMsgModel entity = new IMChatMsgModel();
        try {
            uploadSuperObject = new JSONObject(dataJson);
            superobjectchat = uploadSuperObject;
            if (dataJson.startsWith("{\"chat\":")) {
                superobjectchat = uploadSuperObject.getJSONObject("chat").getJSONObject("uploadsuperobject");
                entity.receiver_userid = superobjectchat.getString("receiver");
                entity.chattype = "0";
            } else if (dataJson.startsWith("{\"groupchat\":")) {
                superobjectchat = uploadSuperObject.getJSONObject("groupchat").getJSONObject("uploadsuperobject");
                entity.receiver_userid = superobjectchat.getString("groupid");
                entity.chattype = "1";
            } else if (dataJson.startsWith("{\"roomchat\":")) {
                superobjectchat = uploadSuperObject.getJSONObject("roomchat").getJSONObject("uploadsuperobject");
                entity.receiver_userid = superobjectchat.getString("roomid");
                entity.chattype = "2";
            }
            entity.msgid = superobjectchat.getString("id");
            entity.content = superobjectchat.getString("superobjectcode");
            entity.sender_userid = superobjectchat.getString("sender");
            entity.sendtime = superobjectchat.getString("sendtime");
            entity.msgtype = "0";
            SimpleDateFormat sdf = null;
            Date t = null;
            if (entity.sendtime.contains("/")) {
                entity.sendtime = entity.sendtime.replace("/", "-");
            }
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                t = sdf.parse(entity.sendtime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            entity.sendtime = sdf.format(t);
            entity.filestate = "1";
        } catch (Exception ex) {
            entity = null;
            ex.printStackTrace();
        }

        return entity;
    }

    /**
     * parseRemovedId:(从json字符串中解析被移除的群组标识或多人会话标识)
     * 
     * @return String 群组标识或多人会话标识,解析失败时为空字符串
     */
    public static String parseRemovedId(String dataJson) {
        // Stays "" when the prefix matches neither rooms nor groups, or when parsing fails.
        String removedId = "";
        JSONObject jsonId = null;

        try {
            jsonId = new JSONObject(dataJson);
            if (dataJson.startsWith("{\"rooms\":")) {
                removedId = jsonId.getJSONObject("rooms").getJSONObject("removeroom").getString("roomid");
            } else if (dataJson.startsWith("{\"groups\":")) {
                removedId = jsonId.getJSONObject("groups").getJSONObject("removegroup").getString("groupid");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return removedId;
    }

    /**
     * parseRemovedMember:(从json字符串中解析被移除成员所在的群组或多人会话标识及成员标识)
     * 
     * @return String[] {群组或多人会话标识, 成员标识}
     */
    public static String[] parseRemovedMember(String dataJson) {
        // Both start empty. If memberid is missing after the room or group id was read, the result
        // holds that id and an empty member id.
        String removedId = "";
        String removedMemberId = "";
        JSONObject jsonId = null;

        JSONObject removeMemberInfo = null;
        try {
            jsonId = new JSONObject(dataJson);
            if (dataJson.startsWith("{\"rooms\":")) {
                removeMemberInfo = jsonId.getJSONObject("rooms").getJSONObject("removeroommember");
                removedId = removeMemberInfo.getString("roomid");
                removedMemberId = removeMemberInfo.getString("memberid");
            } else if (dataJson.startsWith("{\"groups\":")) {
                removeMemberInfo = jsonId.getJSONObject("groups").getJSONObject("removegroupmember");
                removedId = removeMemberInfo.getString("groupid");
                removedMemberId = removeMemberInfo.getString("memberid");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new String[] { removedId, removedMemberId };
    }
}
