/*
 * Handles MQTT chat traffic for the IM module. Echoes of outgoing messages reach onSendSuccess and
 * onSendFailure, which use parseMessage to recover the message id and record its send state: "1"
 * for sent, "0" for failed, "2" for a failed upload. onMessageReceived hands each client-topic
 * message to a new thread. That thread routes the message by its leading JSON text to one of four
 * handlers (single chats, upload results, group or room chats, membership changes), stores it in
 * IMDatabase, acknowledges it through ChatMessageSender and raises a notification. The singleton's
 * only instance state is lastNotifyTime, which showNotification uses to throttle notifications
 * under synchronization.
 */
package com.quaralia.mobileim.action;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.cat.R;
import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.frame.service.FrmMqttService;
import com.quaralia.mobileim.actys.IMChattingActivity;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.MessageParser;
import com.quaralia.mobileim.task.GroupRoomSyncTask;
import com.quaralia.mobileim.task.UserSyncTask;
import com.quaralia.mobileoa.action.MOAPushSettingsManager;
import com.quaralia.mobileoa.actys.MOAMainActivity;
import com.quaralia.mobileoa.model.MOASetMessagePushModel;
import com.quaralia.mobileoa.utils.MOABaseInfo;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager
{
    /**
     * 单例
     */
    private static MessageManager instance = new MessageManager();

    /**
     * 通知栏通知时间
     */
    private long lastNotifyTime;

	/**
	 * 单例模式，将MessageManager构造函数私有化
	 */
	private MessageManager()
	{

	}

	/**
	 * 获取单例
	 * 
	 * @return
	 */
	public static MessageManager getInstance()
	{
		return instance;
	}

	/**
	 * 解析服务后台推送过来的json
	 * 
	 * @param result
	 * @return IMChatMsgModel
	 */
	public static IMChatMsgModel parseMessage(String result)
	{
		// A model is returned on every call; fields the JSON lacks keep the model's defaults.
		IMChatMsgModel imChatMsgModel = new IMChatMsgModel();
		try
		{
			JSONObject root = new JSONObject(result);
			// Only the first top-level key is read, and its prefix picks the chat type:
			// "groupchat" gives "1", "roomchat" gives "2", and "chat", "filetrans" or any other
			// key gives "0".
			Iterator rootKeys = root.keys();
			if (rootKeys.hasNext())
			{
				String typeKey = rootKeys.next().toString();
				if (typeKey.startsWith("group"))
				{
					// 聊天类型（ 0:单聊 1:群聊 2:聊天室 ）
					imChatMsgModel.chattype = "1";
				}
				else if (typeKey.startsWith("room"))
				{
					imChatMsgModel.chattype = "2";
				}
				else
				{
					imChatMsgModel.chattype = "0";
				}
				// 文件传送状态
				imChatMsgModel.filestate = "3";
				// 该数据是否显示在聊天窗口
				imChatMsgModel.isshow = "1";

				// The payload nests two levels: the type key maps to an object whose first key
				// (the action, such as "sendmessage") maps to the field object read below.
				JSONObject typeObject = root.getJSONObject(typeKey);
				Iterator typeKeys = typeObject.keys();
				if (typeKeys.hasNext())
				{
					JSONObject fields = typeObject.getJSONObject(typeKeys.next().toString());
					Iterator fieldKeys = fields.keys();
					// Fields are applied in iteration order, and several keys write the same
					// property, so the last one seen wins. content comes from filename, content or
					// superobjectcode; receiver_userid from receiver, groupid or roomid;
					// sender_userid from sender or memberid; sendtime from sendtime or uploadtime.
					// Unlisted keys are ignored.
					while (fieldKeys.hasNext())
					{
						String field = fieldKeys.next().toString();
						if (field.equals("id"))
						{
							// 消息id
							imChatMsgModel.msgid = fields.getString(field);
						}
						else if (field.equals("sendtime"))
						{
							// 发送时间
							imChatMsgModel.sendtime = fields.getString(field);
						}
						else if (field.equals("sender"))
						{
							// 发送者id
							imChatMsgModel.sender_userid = fields.getString(field);
						}
						else if (field.equals("receiver"))
						{
							// 消息接收者ID
							imChatMsgModel.receiver_userid = fields.getString(field);
						}
						else if (field.equals("filename"))
						{
							imChatMsgModel.content = fields.getString(field);
						}
						else if (field.equals("content"))
						{
							// 消息内容
							imChatMsgModel.content = fields.getString(field);
						}
						else if (field.equals("filesize"))
						{
							imChatMsgModel.filesize = fields.getString(field);
						}
						else if (field.equals("superobjectcode"))
						{
							// 消息文件名
							imChatMsgModel.content = fields.getString(field);
						}
						else if (field.equals("groupid"))
						{
							// 群ID
							imChatMsgModel.receiver_userid = fields.getString(field);
						}
						else if (field.equals("memberid"))
						{
							// 群成员userid
							imChatMsgModel.sender_userid = fields.getString(field);
						}
						else if (field.equals("uploadtime"))
						{
							// 发送时间
							imChatMsgModel.sendtime = fields.getString(field);
						}
						else if (field.equals("roomid"))
						{
							// 聊天室ID
							imChatMsgModel.receiver_userid = fields.getString(field);
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			// Parse errors are only printed; the caller still gets whatever fields were filled
			// before the failure.
			e.printStackTrace();
		}
		return imChatMsgModel;
	}

    /**
     * @Description: 显示通知
     */
    private synchronized void showNotification(IMChatMsgModel msg)
    {
        // A message arriving within 1000 ms of the last accepted one gets no notification at all.
        long interval = System.currentTimeMillis() - lastNotifyTime;
        if (interval < 1000)
        {
            return;
        }
        // The timestamp is advanced before the settings check, so a message that shouldNotify then
        // suppresses still starts a new one-second window.
        lastNotifyTime = System.currentTimeMillis();

        MOASetMessagePushModel pushModel = MOAPushSettingsManager.getPushSettings();

        if (!shouldNotify(pushModel, msg))
        {
            return;
        }

        Context context = AppUtil.getApplicationContext();
        // Reached only when a notification will actually be posted.
        ChatNotifyHelper.updateState("1", "0", context);

        String chatType = msg.chattype;
        String fromName = null;

        Intent intent = new Intent();
        intent.setClass(context, IMChattingActivity.class);
        intent.putExtra("type", chatType);
        // A single chat is keyed by the sender. Group and room chats are keyed by the group or
        // room id held in receiver_userid, so tapping the notification opens that conversation.
        if ("0".equals(chatType))
        {
            fromName = IMDatabase.getChatName(msg.sender_userid, chatType);
            intent.putExtra("fromSequenceId", msg.sender_userid);
            intent.putExtra("fromName", fromName);
        }
        else
        {
            fromName = IMDatabase.getChatName(msg.receiver_userid, chatType);
            intent.putExtra("fromSequenceId", msg.receiver_userid);
            intent.putExtra("fromName", fromName);
        }
        // A unique action keeps this Intent from matching earlier ones. PendingIntent matching
        // ignores extras, so without it an older PendingIntent with stale extras could be reused.
        intent.setAction(System.currentTimeMillis() + "");

        String strContent = buildNotifyText(msg);

        // The id adds the chat type to the peer id, so each conversation replaces its own
        // notification. For example, sender 1005 in a single chat gives 0 + 1005 = 1005, and group
        // 1005 gives 1 + 1005 = 1006. A non-numeric peer id leaves the id at 1.
        int notifyId = 1;
        try
        {
            if ("0".equals(msg.chattype))
            {
                notifyId = Integer.parseInt(msg.sender_userid);
            }
            else
            {
                notifyId = Integer.parseInt(msg.receiver_userid);
            }
            notifyId = Integer.parseInt(msg.chattype) + notifyId;
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 3 is shared by every notification; the distinct action set above is what
        // keeps their intents apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                3, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        builder.setAutoCancel(true)
                .setContentTitle(fromName)
                .setContentIntent(pendingIntent)
                .setContentText(strContent)
                .setTicker(fromName)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(com.quaralia.frame.R.drawable.img_icon_chat)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher));
        Notification notification = builder.getNotification();

        // Sound and vibration follow the push settings; with both off, defaults is left unset, so
        // no default sound or vibration is applied.
        if (pushModel.isSoundEnable() && pushModel.isVibaEnable())
        {
            notification.defaults = Notification.DEFAULT_ALL;
        }
        else if (pushModel.isSoundEnable())
        {
            notification.defaults = Notification.DEFAULT_SOUND;
        }
        else if (pushModel.isVibaEnable())
        {
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }

        // Assigning flags replaces any flags the builder set with auto-cancel alone, so the
        // notification is removed when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        nm.notify(notifyId, notification);
    }

    /**
     * 错误回调
     *
     * @param th
     */
    public static void handleError(final Throwable th)
    {
        // Uses the same getWxxType() == 1 condition as startIm and clears the send state that
        // startIm sets to true; th itself is not inspected.
        if (MOABaseInfo.getWxxType() == 1)
        {
            // 重置发送标识
            new ChatMessageSender(AppUtil.getApplicationContext())
                    .setSendState(false);
        }
    }

    private static boolean shouldNotify(MOASetMessagePushModel pushModel,
                                 IMChatMsgModel msg)
    {
        String chatType = msg.chattype;

        // A null main-activity reference is taken to mean the app is in the background.
        boolean isBackground = MOAMainActivity.activity == null;
        // IMConfigKeys_IsChatTo is compared with a bare user id for single chats and with
        // "<id>_<type>" for groups and rooms, for example "88_1"; a match means the message
        // belongs to the open conversation.
        boolean isChatingTo =
                "0".equals(chatType)
                        && ConfigManager.getConfigValue(
                        "IMConfigKeys_IsChatTo").equals(
                        msg.sender_userid);
        boolean isGroupRoomChatTo =
                !"0".equals(chatType)
                        && ConfigManager.getConfigValue(
                        "IMConfigKeys_IsChatTo").equals(
                        msg.receiver_userid + "_"
                                + chatType);

        // Suppressed when notifications are off, when the app is in the background with background
        // push off, or when the message is for the open conversation. && binds tighter than ||, so
        // the background case needs both of its conditions.
        if (!pushModel.isNotifhyEnable()
                || !pushModel.isMicroBackEnable() && isBackground
                || isChatingTo || isGroupRoomChatTo)
        {
            return false;
        }

        return true;
    }

    private static String buildNotifyText(IMChatMsgModel msg)
    {
        String strContent = msg.content;
        // File messages (msgtype "1") show only a label: the voice label if the content carries
        // the voice tag, otherwise the file label.
        if ("1".equals(msg.msgtype))
        {
            if (IMChatUtil.isVoiceTag(msg.content))
            {
                strContent = "【语音】";
            }
            else
            {
                strContent = "【文件】";
            }
        }
        else if (IMChatUtil.hasImageTag(msg.content))
        {
            // Text before an image tag is kept up to 10 characters. With the tag at index 4, the
            // preview is those 4 characters plus the image label. With the tag at index 12, it is
            // the first 10 characters plus "...", and the image label is dropped.
            int index = msg.content
                    .indexOf(MessageTags.MessageConstants.IMAGE_START);
            if (index > 9)
            {
                strContent = msg.content.substring(0, 10) + "...";
            }
            else
            {
                strContent = msg.content.substring(0, index) + "【图片】...";
            }
        }
        else if (strContent.length() > 10)
        {
            strContent = msg.content.substring(0, 10) + "...";
        }
        // Group and room previews are prefixed with the sender's single-chat name and a full-width
        // colon, so the reader sees who spoke.
        if (!"0".equals(msg.chattype))
        {
            strContent = IMDatabase.getChatName(msg.sender_userid, "0")
                    + "：" + strContent;
        }
        return strContent;
    }

    /**
     * 启动IM
     */
    public static void startIm()
    {
        // 本地有聊天模块才触发
        if (MOABaseInfo.getWxxType() == 1)
        {
            ChatMessageSender chatSender = new ChatMessageSender(
                    AppUtil.getApplicationContext());
            // Logs in only while IS_LOGIN_IM is empty; onSendSuccess sets it to "1" when the login
            // echo returns.
            if (TextUtils.isEmpty(ConfigManager.getConfigValue("IS_LOGIN_IM")))
            {
                chatSender.sendLogin();
            }
            String offMsgState = ConfigManager
                    .getConfigValue("OFFMSG_STATE");
            // An offline-message state that is empty or "07" is reset to "05"; any other value is
            // left as it is.
            if (TextUtils.isEmpty(offMsgState)
                    || "07".equals(offMsgState))
            {
                ConfigManager.setConfigValue(
                        "OFFMSG_STATE", "05");
            }
            // Counterpart of handleError, which sets this flag back to false.
            chatSender.setSendState(true);
        }
    }

    /**
     * @Description: 发送消息成功后处理
     */
    public static void onSendSuccess(String topic, String message)
    {
        System.out.println("发送消息成功：" + message);
        ChatMessageSender chatSender = new ChatMessageSender(
                AppUtil.getApplicationContext());
        // Only echoes on the server topic are handled. Report acknowledgements (chat reportmessage
        // and filetrans reportfile) are skipped, so they never change a message's send state.
        if ("EpointMsgServerTopic".equals(topic)
                && !message.contains("chat\":{\"reportmessage\":")
                && !message
                .contains("filetrans\":{\"reportfile\":"))
        {
            // Payloads not starting with "users" are chat messages; "users" payloads are the login
            // and logout echoes handled in the branches below.
            if (!message
                    .startsWith("{\"users\":"))
            {
                IMChatMsgModel imChatMsg = parseMessage(message);

                // 发送消息成功
                if (imChatMsg.content
                        .startsWith(MessageTags.MessageConstants.IMAGE_START)
                        && message.contains("chat\":{\"sendmessage\":"))
                {
                    // 图片文件需要上传后下发
                    new ChatMessageSender(
                            AppUtil.getApplicationContext())
                            .broadcastMessage(imChatMsg);
                }
                else
                {
                    // 接收发送成功的消息 isSend为1表示发送成功
                    imChatMsg.issend = "1";
                    // The state is saved by msgid first, then the same state and id are broadcast
                    // as a receipt keyed by the sender id.
                    IMDatabase.updateIsSend(imChatMsg.issend,
                            imChatMsg.msgid);
                    chatSender.broadcastSendReceipt(
                            imChatMsg.sender_userid,
                            imChatMsg.issend, imChatMsg.msgid);
                }
            }
            else if (message
                    .startsWith("{\"users\":{\"login\""))
            {
                // 登录成功
                ConfigManager.setConfigValue(
                        "IS_LOGIN_IM", "1");
            }
            else if (message
                    .startsWith("{\"users\":{\"logout\""))
            {
                // 登出后关闭服务
                FrmMqttService.stop(AppUtil
                        .getApplicationContext());
            }
        }

    }

    /**
     * @Description: 发送消息失败后处理
     */
    public static void onSendFailure(String topic, String message)
    {
        System.out.println("发送消息失败：" + message);
        // Only server-topic echoes are handled. A failed logout echo still stops the MQTT service,
        // the same as a successful one in onSendSuccess.
        if ("EpointMsgServerTopic".equals(topic))
        {
            if (!message.startsWith("{\"users\":"))
            {
                IMChatMsgModel imChatMsg = parseMessage(message);
                if (message.contains("chat\":{\"uploadsuperobject\":"))
                {
                    // 发送失败，是否发送成功改为“未发送成功”2
                    imChatMsg.issend = "2";
                }
                else
                {
                    // 发送失败，是否发送成功改为“发送失败” 0
                    imChatMsg.issend = "0";
                }
                // Failures are saved and broadcast in the same order as successes, so a resend or
                // a later echo for the same msgid overwrites this state.
                IMDatabase.updateIsSend(imChatMsg.issend, imChatMsg.msgid);
                new ChatMessageSender(
                        AppUtil.getApplicationContext()).broadcastSendReceipt(
                        imChatMsg.sender_userid, imChatMsg.issend,
                        imChatMsg.msgid);
            }
            else if (message
                    .startsWith("{\"users\":{\"logout\""))
            {
                // 登出后关闭服务
                FrmMqttService.stop(AppUtil
                        .getApplicationContext());
            }
        }
    }

    /**
     * 接受消息回调
     *
     * @param topic
     * @param message
     */
    public void onMessageReceived(final String topic, final String message)
    {
        // Only the client topic is handled. Each message gets its own thread because the handlers
        // call the database and sync tasks, and one of them sleeps for 3 s.
        if ("EpointMsgClientTopic".equals(topic))
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    final ChatMessageSender sender = new ChatMessageSender(
                            AppUtil.getApplicationContext());
                    // 获取当前的sequenceId
                    String sequenceId = ConfigManager
                            .getConfigValue("MOAConfigKeys_SequenceId");
                    // 接收单聊消息
                    if (message
                            .startsWith("{\"chat\":{\"sendmessage\":")
                            || message
                            .startsWith("{\"filetrans\""))
                    {
                        // Single-chat and file messages are kept only if addressed to the current
                        // sequenceId; a null parse or a mismatched receiver is dropped silently.
                        IMChatMsgModel imChatMsg = MessageParser
                                .parseChatMessage(message);
                        // 判断接收到的消息是不是当前sequenceId接收的
                        if (imChatMsg != null && sequenceId
                                .equals(imChatMsg.receiver_userid))
                        {
                            // 转换特殊字符
                            if (imChatMsg.content.contains("''"))
                            {
                                // Doubled single quotes are collapsed, so "it''s" becomes "it's".
                                imChatMsg.content = imChatMsg.content.replace("''", "'");
                            }
                            // Incoming messages are stored with issend "1" and isshow "0", unlike
                            // the isshow "1" that parseMessage sets.
                            imChatMsg.issend = "1";
                            imChatMsg.isshow = "0";
                            if (IMChatUtil.isVoiceTag(imChatMsg.content))
                            {
                                // The voice duration is the text between the last "_" and the last
                                // "." of the body, so body "rec_12.amr" gives "12". Every "_12" is
                                // then removed from content.
                                String body = IMChatUtil.getMsgBody(imChatMsg.content);
                                imChatMsg.duration = body.substring(body.lastIndexOf("_") + 1,
                                        body.lastIndexOf("."));
                                imChatMsg.content = imChatMsg.content.replace("_"
                                                + imChatMsg.duration,
                                        "");
                            }
                            // 保存消息
                            IMDatabase
                                    .saveMessage(imChatMsg, sequenceId);
                            // 发送一条消息提示已收到
                            sender.sendReport(imChatMsg.chattype,
                                    imChatMsg.msgid,
                                    imChatMsg.sender_userid, sequenceId,
                                    "1", imChatMsg.sendtime);
                            // 文件消息需要下载文件
                            if (IMChatUtil.isVoiceTag(imChatMsg.content))
                            {
                                // In single chats the voice file is downloaded after the message
                                // is saved and reported.
                                IMChatUtil.downloadFile(imChatMsg,
                                        AppUtil
                                                .getApplicationContext());
                            }
                            // A sender with no local guid is fetched by id through UserSyncTask.
                            String userGuid = IMDatabase
                                    .getUserGuid(imChatMsg.sender_userid);
                            if (TextUtils.isEmpty(userGuid))
                            {
                                // 本地没有此人信息则拉取此人信息
                                UserSyncTask
                                        .syncUser(imChatMsg.sender_userid);
                            }
                            // The receipt carries a null send state here, whereas the send
                            // callbacks pass "1", "0" or "2".
                            sender.broadcastSendReceipt(
                                    imChatMsg.sender_userid, null,
                                    imChatMsg.msgid);
                            // 通知栏提示
                            showNotification(imChatMsg);
                        }
                    }
                    // 上传文件返回文件位置
                    else if (message
                            .startsWith("{\"chat\":{\"uploadsuperobject\":")
                            || message
                            .startsWith("{\"groupchat\":{\"uploadsuperobject\":")
                            || message
                            .startsWith("{\"roomchat\":{\"uploadsuperobject\":"))
                    {
                        IMChatMsgModel imChatMsg = MessageParser
                                .parseUploadSuperObject(message);
                        if (imChatMsg != null)
                        {
                            // The 3 s wait blocks only this message's worker thread, delaying the
                            // lookup below.
                            try
                            {
                                // 等待3秒后再处理
                                Thread.sleep(3000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            // 通过消息id和文件路径查找消息
                            int rowId = IMDatabase.findMessageId(imChatMsg.msgid,
                                    imChatMsg.content);
                            if (rowId > -1)
                            {
                                // 更新文件状态
                                IMDatabase.updateFileStateById(rowId + "", "1");
                                // 再次发送消息
                                sender.broadcastId(rowId);
                            }
                        }
                    }
                    // 接收群组消息
                    else if (message
                            .startsWith("{\"groupchat\":{\"sendmessage\":")
                            || message
                            .startsWith("{\"groupsharefiles\"")
                            || message
                            .startsWith("{\"roomchat\":{\"sendmessage\":")
                            || message
                            .startsWith("{\"roomsharefiles\""))
                    {
                        // Group and room messages get no sequenceId check. Through
                        // short-circuiting, syncGroupOrRoom runs only when the group is missing
                        // locally, and the message is dropped if that sync returns false.
                        IMChatMsgModel imChatMsg = MessageParser
                                .parseChatMessage(message);
                        if (imChatMsg != null)
                        {
                            String type = imChatMsg.chattype;
                            // 先判断本地是否有此群组，如果没有则拉取此群组
                            if (IMDatabase.hasGroup(
                                    imChatMsg.receiver_userid, type)
                                    || GroupRoomSyncTask
                                    .syncGroupOrRoom(
                                            imChatMsg.receiver_userid,
                                            type))
                            {
                                // 转换特殊字符
                                if (imChatMsg.content.contains("''"))
                                {
                                    imChatMsg.content = imChatMsg.content.replace("''",
                                            "'");
                                }
                                imChatMsg.issend = "1";
                                imChatMsg.isshow = "0";
                                // In group and room chats the voice download starts before the
                                // message is saved, whereas single chats save first.
                                if (IMChatUtil.isVoiceTag(imChatMsg.content))
                                {
                                    String body = IMChatUtil
                                            .getMsgBody(imChatMsg.content);
                                    imChatMsg.duration = body.substring(body.lastIndexOf("_") + 1,
                                            body.lastIndexOf("."));
                                    imChatMsg.content = imChatMsg.content.replace("_"
                                            + imChatMsg.duration,
                                            "");
                                    // 文件消息需要下载文件
                                    IMChatUtil.downloadFile(imChatMsg, AppUtil
                                            .getApplicationContext());
                                }
                                // 保存消息
                                IMDatabase
                                        .saveMessage(imChatMsg, sequenceId);
                                // 发送一条消息提示已收到
                                sender.sendReport(imChatMsg.chattype,
                                        imChatMsg.msgid,
                                        imChatMsg.receiver_userid, sequenceId,
                                        "1", imChatMsg.sendtime);
                                String userGuid = IMDatabase
                                        .getUserGuid(imChatMsg.sender_userid);
                                if (TextUtils.isEmpty(userGuid))
                                {
                                    // 本地没有此人信息则拉取此人信息
                                    UserSyncTask
                                            .syncUser(imChatMsg.sender_userid);
                                }
                                // Reports and receipts here are keyed by the group or room id in
                                // receiver_userid, where single chats use sender_userid.
                                sender.broadcastSendReceipt(imChatMsg.receiver_userid,
                                        null, imChatMsg.msgid);
                                // 通知栏提示
                                showNotification(imChatMsg);
                            }
                        }
                    }
                    // 群改变、房间改变
                    else if (message
                            .startsWith("{\"groups\"")
                            || message
                            .startsWith("{\"rooms\""))
                    {
                        // Type "1" marks groups and "2" marks rooms, the same codes parseMessage
                        // uses for chat type.
                        String type;
                        // 群组
                        if (message
                                .startsWith("{\"groups\""))
                        {
                            type = "1";
                        }
                        else
                        {
                            type = "2";
                        }
                        // 移除群成员
                        if (message
                                .contains("removegroupmember")
                                || message
                                .contains("removeroommember"))
                        {
                            // parseRemovedMember returns the group id at index 0 and the member id
                            // at index 1.
                            String[] ids = MessageParser
                                    .parseRemovedMember(message);
                            String groupId = ids[0];
                            String memberId = ids[1];
                            // If the removed member is this user, the group is flagged "04"
                            // through a broadcast and no member row is deleted; otherwise only
                            // that member's row is removed.
                            if (sequenceId.equals(memberId))
                            {
                                // 当前自己离开房间、群组的消息，更新群的标识
                                sender.broadcastGroupInfo(groupId,
                                        "04", type);
                            }
                            else
                            {
                                // 群成员离开群组
                                IMDatabase.deleteGroupMember(groupId,
                                        memberId, type);
                            }
                        }
                        else
                        {
                            // 本方法只执行更新
                            sender.broadcastGroupInfo(MessageParser
                                    .parseRemovedId(message), "03", type);
                        }
                    }
                }
            }).start();
        }
    }
}
