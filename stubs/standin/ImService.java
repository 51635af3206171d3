/*
 * Stand-in for the IM (WXX) server the app talks to (runs and tests only, on loopback): its XML
 * HTTP API (?method=…, replies with <errorcode>0</errorcode>), the chat file upload/download, and
 * the message routing on the embedded Moquette broker: what clients publish on EpointMsgServerTopic
 * is passed on to EpointMsgClientTopic, and kept as an offline message for receivers not logged in.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImService extends AbstractInterceptHandler {

    static final String SERVER_TOPIC = "EpointMsgServerTopic";
    static final String CLIENT_TOPIC = "EpointMsgClientTopic";

    /** an offline message, kept until its receiver fetches it */
    static class Offline {
        String receiver, chatType, id, content, sendtime, filesize, sender, groupid, roomid;
    }

    /** a chat file or picture uploaded over HTTP */
    static class ChatFile {
        String msgId, name;
        byte[] data;
    }

    private final Store store;
    private Server broker;
    /** sequence id -> login status ("1" PC, "2" mobile, "3" OA) of users logged in to IM */
    private final Map<String, String> online = new HashMap<String, String>();
    /** MQTT client id -> sequence id logged in over it */
    private final Map<String, String> clients = new HashMap<String, String>();
    private final List<Offline> offline = new ArrayList<Offline>();
    private final List<ChatFile> chatFiles = new ArrayList<ChatFile>();

    public ImService(Store store) {
        this.store = store;
    }

    void setBroker(Server broker) {
        this.broker = broker;
    }

    // ---------------------------------------------------------------- XML API

    static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String el(String tag, String value) {
        return "<" + tag + ">" + xml(value) + "</" + tag + ">";
    }

    static String reply(String errorcode, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><errorcode>" + errorcode + "</errorcode>" + body
                + "</response>";
    }

    static String fail(String message) {
        return reply("1", el("errormsg", message));
    }

    /** GET {im}?method=…&userid|groupid|roomid=… */
    public String api(Map<String, String> q) {
        String method = q.get("method") == null ? "" : q.get("method");
        synchronized (store) {
            if ("getuser".equals(method)) {
                Store.User u = store.userBySequence(value(q, "userid"));
                return u == null ? fail("用户不存在")
                        : reply("0", el("userid", u.SequenceId) + el("userguid", u.UserGuid) + el("username", u.DisplayName));
            }
            if ("getgroup".equals(method) || "getroom".equals(method)) {
                String type = "getgroup".equals(method) ? "1" : "2";
                String key = "1".equals(type) ? "group" : "room";
                Store.ImGroup g = store.imGroup(value(q, key + "id"), type);
                return g == null ? fail("群组不存在") : reply("0", el(key + "id", g.groupid) + el(key + "name", g.groupname));
            }
            if ("getgroups".equals(method) || "getrooms".equals(method)) {
                String type = "getgroups".equals(method) ? "1" : "2";
                String key = "1".equals(type) ? "group" : "room";
                String user = value(q, "userid");
                StringBuilder sb = new StringBuilder();
                for (Store.ImGroup g : store.imGroups) {
                    if (g.type.equals(type) && member(g, user) != null) {
                        sb.append("<").append(key).append(">").append(el(key + "id", g.groupid))
                                .append(el(key + "name", g.groupname)).append("</").append(key).append(">");
                    }
                }
                return reply("0", "<" + key + "s>" + sb + "</" + key + "s>");
            }
            if ("getgroupmembers".equals(method) || "getroommembers".equals(method)) {
                String type = "getgroupmembers".equals(method) ? "1" : "2";
                String key = "1".equals(type) ? "group" : "room";
                Store.ImGroup g = store.imGroup(value(q, key + "id"), type);
                if (g == null) {
                    return fail("群组不存在");
                }
                StringBuilder sb = new StringBuilder();
                for (Store.ImMember m : g.members) {
                    Store.User u = store.userBySequence(m.memberid);
                    sb.append("<member>").append(el("memberid", m.memberid))
                            .append(el("name", u == null ? m.memberid : u.DisplayName))
                            .append(el("ismanager", m.ismanager)).append("</member>");
                }
                return reply("0", "<" + key + "members>" + sb + "</" + key + "members>");
            }
            if ("getofflinemessages".equals(method) || "getgroupofflinemessages".equals(method)
                    || "getroomofflinemessages".equals(method)) {
                String chatType = "getofflinemessages".equals(method) ? "0" : ("getgroupofflinemessages".equals(method) ? "1" : "2");
                String user = value(q, "userid");
                if (store.userBySequence(user) == null) {
                    return fail("用户不存在");
                }
                StringBuilder sb = new StringBuilder();
                List<Offline> taken = new ArrayList<Offline>();
                for (Offline o : offline) {
                    if (o.receiver.equals(user) && o.chatType.equals(chatType)) {
                        sb.append("<message>").append(el("id", o.id)).append(el("content", o.content))
                                .append(el("sendtime", o.sendtime)).append(el("filesize", o.filesize))
                                .append(el("sender", o.sender)).append(el("groupid", o.groupid))
                                .append(el("roomid", o.roomid)).append("</message>");
                        taken.add(o);
                    }
                }
                offline.removeAll(taken);
                return reply("0", "<messages>" + sb + "</messages>");
            }
            if ("getuserloginstatus".equals(method)) {
                String status = online.get(value(q, "userid"));
                return reply("0", el("loginstatus", status == null ? "0" : status));
            }
            return fail("未知的方法: " + method);
        }
    }

    private static String value(Map<String, String> q, String key) {
        return q.get(key) == null ? "" : q.get(key);
    }

    private static Store.ImMember member(Store.ImGroup g, String sequenceId) {
        for (Store.ImMember m : g.members) {
            if (m.memberid.equals(sequenceId)) {
                return m;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- chat files

    /** multipart upload: sid = message id, upfile = the file; the app reads "0" as success. */
    public String upload(Map<String, String> fields, String fileName, byte[] data) {
        if (data == null || fileName == null || fileName.length() == 0) {
            return "1";
        }
        ChatFile f = new ChatFile();
        f.msgId = value(fields, "sid");
        // a picture (uptype 0) is kept under the name its message gives it: <base>-<msgid>.<ext>
        int dot = fileName.lastIndexOf('.');
        f.name = "0".equals(value(fields, "uptype")) && dot > 0
                ? fileName.substring(0, dot) + "-" + f.msgId.replace("-", "") + fileName.substring(dot) : fileName;
        f.data = data;
        synchronized (store) {
            chatFiles.add(f);
        }
        return "0";
    }

    /**
     * Download by the path the app builds: …/{name} for a picture, …/{sender or group}/{msgid}/{name}
     * for a file. The newest upload with that name (and message id, when the path has one) wins.
     */
    public byte[] download(List<String> segments) {
        if (segments.isEmpty()) {
            return null;
        }
        String name = segments.get(segments.size() - 1);
        String msgId = segments.size() >= 2 ? segments.get(segments.size() - 2) : "";
        synchronized (store) {
            ChatFile byName = null;
            for (ChatFile f : chatFiles) {
                if (f.name.equals(name)) {
                    if (f.msgId.equals(msgId)) {
                        return f.data;
                    }
                    byName = f;
                }
            }
            return byName == null ? null : byName.data;
        }
    }

    // ---------------------------------------------------------------- MQTT routing

    @Override
    public String getID() {
        return "standin-im";
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
    }

    @Override
    public void onDisconnect(InterceptDisconnectMessage msg) {
        loggedOff(msg.getClientID());
    }

    @Override
    public void onConnectionLost(InterceptConnectionLostMessage msg) {
        loggedOff(msg.getClientID());
    }

    private void loggedOff(String clientId) {
        synchronized (store) {
            String user = clients.remove(clientId);
            if (user != null && !clients.containsValue(user)) {
                online.remove(user);
            }
        }
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        if (!SERVER_TOPIC.equals(msg.getTopicName())) {
            return;
        }
        ByteBuf buf = msg.getPayload();
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        String payload = new String(bytes, StandardCharsets.UTF_8);
        try {
            if (route(msg.getClientID(), payload)) {
                broker.internalPublish(MqttMessageBuilders.publish().topicName(CLIENT_TOPIC).retained(false)
                        .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(bytes)).build(), getID());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the server's state for one client message; true when it is a message for other
     * clients (chat, file, picture location), which is then passed on to the client topic.
     */
    boolean route(String clientId, String payload) {
        JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
        String kind = root.keySet().isEmpty() ? "" : root.keySet().iterator().next();
        JsonObject body = root.getAsJsonObject(kind);
        String action = body.keySet().isEmpty() ? "" : body.keySet().iterator().next();
        JsonObject m = body.get(action).isJsonObject() ? body.getAsJsonObject(action) : new JsonObject();
        synchronized (store) {
            if ("users".equals(kind)) {
                String user = OfficeService.s(m, "userid");
                if ("login".equals(action)) {
                    clients.put(clientId, user);
                    online.put(user, "2".equals(OfficeService.s(m, "devicetype")) ? "2" : "1");
                } else if ("logout".equals(action)) {
                    loggedOff(clientId);
                }
                return false;
            }
            if ("sendmessage".equals(action) && "chat".equals(kind)) {
                keep("0", OfficeService.s(m, "receiver"), m, OfficeService.s(m, "content"), "", "", "");
                return true;
            }
            if ("sendfile".equals(action) && "filetrans".equals(kind)) {
                keep("0", OfficeService.s(m, "receiver"), m, OfficeService.s(m, "filename"), OfficeService.s(m, "filesize"), "", "");
                return true;
            }
            if (("sendmessage".equals(action) && ("groupchat".equals(kind) || "roomchat".equals(kind)))
                    || ("uploadfile".equals(action) && ("groupsharefiles".equals(kind) || "roomsharefiles".equals(kind)))) {
                boolean group = kind.startsWith("group");
                String id = OfficeService.s(m, group ? "groupid" : "roomid");
                String sender = m.has("memberid") ? OfficeService.s(m, "memberid") : OfficeService.s(m, "sender");
                Store.ImGroup g = store.imGroup(id, group ? "1" : "2");
                if (g == null || member(g, sender) == null) {
                    return false;
                }
                String content = m.has("filename") ? OfficeService.s(m, "filename") : OfficeService.s(m, "content");
                for (Store.ImMember member : g.members) {
                    if (!member.memberid.equals(sender)) {
                        keep(group ? "1" : "2", member.memberid, m, content, OfficeService.s(m, "filesize"),
                                group ? id : "", group ? "" : id);
                    }
                }
                return true;
            }
            // picture location after its HTTP upload; receipts (reportmessage, reportfile) stay here
            return "uploadsuperobject".equals(action);
        }
    }

    private void keep(String chatType, String receiver, JsonObject m, String content, String filesize, String groupid,
            String roomid) {
        if (online.containsKey(receiver) || store.userBySequence(receiver) == null) {
            return;
        }
        Offline o = new Offline();
        o.receiver = receiver;
        o.chatType = chatType;
        o.id = OfficeService.s(m, "id");
        o.content = content;
        o.sendtime = m.has("uploadtime") ? OfficeService.s(m, "uploadtime") : OfficeService.s(m, "sendtime");
        o.filesize = filesize;
        o.sender = m.has("memberid") ? OfficeService.s(m, "memberid") : OfficeService.s(m, "sender");
        o.groupid = groupid;
        o.roomid = roomid;
        offline.add(o);
    }
}
