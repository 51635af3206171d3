/*
 * Builds JSON messages for the IM server and publishes them over the shared MQTT client. It also
 * sends local broadcasts under the UI receiver's action to report send states, connection state,
 * group changes and new messages. sendMessage picks a template by chat type (one-to-one, group,
 * room) and by message kind. When the client is missing or disconnected, it marks the message
 * unsent in the database instead of publishing. Acknowledgements go through sendReport and login
 * through sendLogin. Templates are filled with String.format, so each %s slot is matched to its
 * argument by position.
 */
package com.quaralia.mobileim.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaralia.frame.service.FrmMqttService;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.IMUserHelper;
import com.quaralia.mqtt.MqttConnection;
import com.quaralia.mqtt.TopicMessage;

import org.json.JSONObject;

/**
 * 发送各种IM相关的消息，包括发送状态，接收状态，登录状态，消息，群/多方会话信息
 */
public class ChatMessageSender {
	// 会话
	private String chatSendTemplate = "{\"chat\":{\"sendmessage\":{" + "\"id\":\"%s\"," + "\"content\":\"%s\","
			+ "\"sender\":\"%s\"," + "\"receiver\":\"%s\"," + "\"sendtime\":\"%s\"" + "}}}";
	// 大附件文件发送
	private String fileSendTemplate = "{\"filetrans\":{\"sendfile\":{" + "\"id\":\"%s\"," + "\"filename\":\"%s\","
			+ "\"filesize\":\"%s\"," + "\"sender\":\"%s\"," + "\"receiver\":\"%s\"," + "\"sendtime\":\"%s\"" + "}}}";
	// 大附件文件上传
	private String uploadSuperObjectTemplate = "{\"chat\":{\"uploadsuperobject\":{" + "\"id\":\"%s\"," + "\"superobjectcode\":\"%s\","
			+ "\"sender\":\"%s\"," + "\"receiver\":\"%s\"," + "\"sendtime\":\"%s\"" + "}}}";
	// 群组会话消息发送
	private String groupChatSendTemplate = "{\"groupchat\":{\"sendmessage\":{\"groupid\":\"%s\",\"id\":\"%s\",\"content\":\"%s\",\"sender\":\"%s\",\"sendtime\":\"%s\"}}}";
	// 群组共享文件发送
	private String groupFileSendTemplate = "{\"groupsharefiles\":{\"uploadfile\":{\"groupid\":\"%s\",\"id\":\"%s\",\"filename\":\"%s\",\"filesize\":\"%s\",\"memberid\":\"%s\",\"uploadtime\":\"%s\"}}}";
	// 群组大附件文件上传
	private String groupUploadTemplate = "{\"groupchat\":{\"uploadsuperobject\":{\"groupid\":\"%s\",\"id\":\"%s\",\"superobjectcode\":\"%s\","
			+ "\"sender\":\"%s\",\"sendtime\":\"%s\"}}}";
	// 多方会话消息发送
	private String roomChatSendTemplate = "{\"roomchat\":{\"sendmessage\":{\"roomid\":\"%s\",\"id\":\"%s\",\"content\":\"%s\",\"sender\":\"%s\",\"sendtime\":\"%s\"}}}";
	// 多方共享文件发送
	private String roomFileSendTemplate = "{\"roomsharefiles\":{\"uploadfile\":{\"roomid\":\"%s\",\"id\":\"%s\",\"filename\":\"%s\",\"filesize\":\"%s\",\"memberid\":\"%s\",\"uploadtime\":\"%s\"}}}";
	// 多方大附件文件上传
	private String roomUploadTemplate = "{\"roomchat\":{\"uploadsuperobject\":{\"roomid\":\"%s\",\"id\":\"%s\",\"superobjectcode\":\"%s\","
			+ "\"sender\":\"%s\",\"sendtime\":\"%s\"}}}";

	// 登出
	private String logoutTemplate = "{\"users\":{\"logout\":{\"userid\":\"%s\",\"devicetype\":\"2\"}}}";
	// 登录
	private String loginTemplate = "{\"users\":{\"login\":{\"userid\":\"%s\",\"devicetype\":\"2\"}}}";

	// 会话消息确认
	private String chatReportAckTemplate = "{\"chat\":{\"reportmessage\":{\"id\":\"%s\",\"sender\":\"%s\",\"receiver\":\"%s\",\"ack\":\"%s\"}}}";
	// 会话消息确认（ACK=2）
	private String chatReportTemplate = "{\"chat\":{\"reportmessage\":{\"id\":\"%s\",\"sender\":\"%s\",\"receiver\":\"%s\",\"sendtime\":\"%s\",\"ack\":\"2\"}}}";
	// 群组会话消息确认
	private String groupReportTemplate = "{\"groupchat\":{\"reportmessage\":{\"groupid\":\"%s\",\"id\":\"%s\",\"userid\":\"%s\",\"ack\":\"%s\"}}}";
	// 多方会话消息确认
	private String roomReportTemplate = "{\"roomchat\":{\"reportmessage\":{\"roomid\":\"%s\",\"id\":\"%s\",\"userid\":\"%s\",\"ack\":\"%s\"}}}";
	// 大附件确认
	private String fileReportTemplate = "{\"filetrans\":{\"reportfile\":{\"id\":\"%s\",\"userid\":\"%s\"}}}";
	/**
	 * Only used to send broadcasts, so every broadcast method depends on it being set by the
	 * constructor.
	 */
	private Context context;

	public ChatMessageSender(Context context) {
		this.context = context;
	}

	/**
	 * 发送登录信息
	 */
	public void sendLogin() {
		// Without a current user id no login is published.
		String userid = IMUserHelper.getCurrentUserId();
		if (TextUtils.isEmpty(userid)) {
			return;
		}
		String message = String.format(loginTemplate, userid);
		try {
			// Every outgoing message in this class goes to this same fixed topic. Here any failure
			// in getting the client or publishing is printed and swallowed, so the caller gets no
			// signal.
			TopicMessage mqttMessage = new TopicMessage("EpointMsgServerTopic", message);
			MqttConnection client = FrmMqttService.getClient();
			client.publish(mqttMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * function:扔送一个ID
	 *
	 * @param id
	 */
	public void broadcastId(int id) {
		// The receiver tells these broadcasts apart only by which extra keys they carry; this one
		// carries just "id".
		Intent intent = new Intent();
		intent.setAction(UIDataReceiver.ACTION);
		intent.putExtra("id", id);
		context.sendBroadcast(intent);
	}

	/**
	 * 发送一个消息bean
	 *
	 * @param imModel
	 */
	public void broadcastMessage(IMChatMsgModel imModel) {
		Intent intent = new Intent();
		intent.setAction(UIDataReceiver.ACTION);
		intent.putExtra("entity", imModel);
		context.sendBroadcast(intent);
	}

	/**
	 * 发送消息（包括文本、文件、大附件） msgtype: //0-普通文本,1-文件,2-大附件,3-大附件存储路径
	 *
	 * @param imModel
	 */
	public void sendMessage(IMChatMsgModel imModel, int msgtype) {
		// If the client is missing or the service reports no connection, the message is stored as
		// unsent ("0"). The UI then gets a receipt with that state, and nothing is published.
		MqttConnection client = FrmMqttService.getClient();
		if (!FrmMqttService.isConnected() || client == null) {
			imModel.issend = "0";
			IMDatabase.updateIsSend(imModel.issend, imModel.msgid);
			// The sender's user id is passed in the receipt's sequence-id slot.
			broadcastSendReceipt(imModel.sender_userid, imModel.issend, imModel.msgid);
			return;
		}
		String message = "";
		String chattype = imModel.chattype;// 0：会话；1：群组会话；2：多方；
		switch (msgtype) {
			case 0:// 普通消息（内容按JSON字符串转义：引号、反斜杠、换行等）
				// JSONObject.quote escapes quotes, backslashes and control characters and wraps
				// the result in quotes. The wrapping pair is cut off because the template supplies
				// its own, e.g. a"b becomes "a\"b" and then a\"b.
				String text = JSONObject.quote(imModel.content);
				text = text.substring(1, text.length() - 1);
				// For group and room chats, receiver_userid fills the groupid or roomid slot; for
				// one-to-one chats it is the real receiver.
				if ("1".equals(chattype)) {
					message = String.format(groupChatSendTemplate, imModel.receiver_userid, imModel.msgid, text,
							imModel.sender_userid, imModel.sendtime);
				} else if ("2".equals(chattype)) {
					message = String.format(roomChatSendTemplate, imModel.receiver_userid, imModel.msgid, text,
							imModel.sender_userid, imModel.sendtime);
				} else {
					message = String.format(chatSendTemplate, imModel.msgid, text, imModel.sender_userid,
							imModel.receiver_userid, imModel.sendtime);
				}
				break;
			case 1:// 文件消息[FileName]
				// The name from buildFileName is wrapped in the image start and end markers and
				// sent as ordinary chat content.
				String filename = MessageTags.MessageConstants.IMAGE_START + buildFileName(imModel) + MessageTags
						.MessageConstants.IMAGE_END;
				if ("1".equals(chattype)) {
					message = String.format(groupChatSendTemplate, imModel.receiver_userid, imModel.msgid, filename,
							imModel.sender_userid, imModel.sendtime);
				} else if ("2".equals(chattype)) {
					message = String.format(roomChatSendTemplate, imModel.receiver_userid, imModel.msgid, filename,
							imModel.sender_userid, imModel.sendtime);
				} else {
					message = String.format(chatSendTemplate, imModel.msgid, filename, imModel.sender_userid,
							imModel.receiver_userid, imModel.sendtime);
				}
				break;
			case 2:// 大附件[文件名_duration.後缀]
				String filename2 = buildFileName(imModel);
				// Only the part after the last slash is kept. With a duration, the duration is
				// inserted before the extension, e.g. rec.amr with duration 15 becomes rec_15.amr.
				String newfilename = filename2.substring(filename2.lastIndexOf("/") + 1);
				if (!TextUtils.isEmpty(imModel.duration)) {
					newfilename = newfilename.substring(0, newfilename.lastIndexOf(".")) + "_" + imModel.duration
							+ newfilename.substring(newfilename.lastIndexOf("."));
				}
				String content = imModel.content;
				// The text between the first ] and the last [ of the content is replaced by the
				// new name, so the surrounding tags stay as they were. String.replace swaps every
				// occurrence of that text, not just the first.
				content = content
						.replace(imModel.content.substring(imModel.content.indexOf("]")+1, imModel.content.lastIndexOf("[")), newfilename);
				if ("1".equals(chattype)) {
					// The share-file templates put the sender in the memberid slot and sendtime in
					// the uploadtime slot.
					message = String.format(groupFileSendTemplate, imModel.receiver_userid, imModel.msgid, content, imModel
							.filesize, imModel.sender_userid, imModel.sendtime);
				} else if ("2".equals(chattype)) {
					message = String.format(roomFileSendTemplate, imModel.receiver_userid, imModel.msgid, content,
							imModel.filesize, imModel.sender_userid, imModel.sendtime);
				} else {
					message = String.format(fileSendTemplate, imModel.msgid, content, imModel.filesize, imModel
							.sender_userid, imModel.receiver_userid, imModel.sendtime);
				}
				break;

			case 3:// 大附件存储路径[sFileCode]
				String sFileCode = imModel.content;
				// This uses the same cut between the first ] and the last [, filled here with
				// buildFileName's result, which carries the message id for msgtype 0.
				sFileCode = sFileCode
						.replace(imModel.content.substring(imModel.content.indexOf("]")+1, imModel.content.lastIndexOf("[")),
								buildFileName(imModel));
				if ("1".equals(chattype)) {
					message = String.format(groupUploadTemplate, imModel.receiver_userid, imModel.msgid, sFileCode,
							imModel.sender_userid, imModel.sendtime);
				} else if ("2".equals(chattype)) {
					message = String.format(roomUploadTemplate, imModel.receiver_userid, imModel.msgid, sFileCode,
							imModel.sender_userid, imModel.sendtime);
				} else {
					message = String.format(uploadSuperObjectTemplate, imModel.msgid, sFileCode, imModel.sender_userid,
							imModel.receiver_userid, imModel.sendtime);
				}
				break;
		}

		try {
			TopicMessage mqttMessage = new TopicMessage("EpointMsgServerTopic", message);
			client.publish(mqttMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送最新发送状态
	 *
	 * @param msgid
	 * @param issend
	 */
	public void broadcastSendState(String msgid, String issend) {
		// The state is inverted before storing: "0" becomes "2", and any other value, null
		// included, becomes "0". The stored value is the one broadcast with the message id.
		if ("0".equals(issend)) {
			issend = "2";
		} else {
			issend = "0";
		}
		IMDatabase.updateIsSend(issend, msgid);
		Intent intent = new Intent();
		intent.setAction(UIDataReceiver.ACTION);
		intent.putExtra("msgId", msgid);
		intent.putExtra("sendState", issend);
		context.sendBroadcast(intent);
	}

	/**
	 * 发送群/多方会话消息
	 *
	 * @param groupid
	 * @param notiflag
	 * @param type
	 */
	public void broadcastGroupInfo(String groupid, String notiflag, String type) {
		// The name is read before deleteGroup removes the local cache, so the broadcast can still
		// carry it.
		String groupname = IMDatabase.getChatName(groupid, type);
		// 删除本地原缓存
		IMDatabase.deleteGroup(groupid, type);
		Intent intent = new Intent();
		intent.setAction(UIDataReceiver.ACTION);
		intent.putExtra("NOTIFI_REFLAG", notiflag);
		intent.putExtra("groupid", groupid);
		intent.putExtra("groupname", groupname);
		intent.putExtra("type", type);
		context.sendBroadcast(intent);
	}

	/**
	 * 发送确认接收标志
	 *
	 * @param chattype
	 * @param id
	 * @param sender
	 * @param receiver
	 * @param ack
	 * @param sendtime
	 */
	public void sendReport(String chattype, String id, String sender, String receiver, String ack, String sendtime) {
		MqttConnection client = FrmMqttService.getClient();
		// Unlike sendMessage, a missing connection here simply drops the report without touching
		// the database.
		if (client == null || !client.isConnected()) {
			return;
		}
		String message = "";
		// For one-to-one chats, an empty ack selects the file-transfer report, which carries only
		// id and sender. Ack "2" selects the report that carries sendtime, and any other ack
		// selects the plain ack report.
		if (chattype.equals("0")) {
			if ("".equals(ack)) {
				message = String.format(fileReportTemplate, id, sender);
			} else {
				if ("2".equals(ack)) {
					message = String.format(chatReportTemplate, id, sender, receiver, sendtime);
				} else {
					message = String.format(chatReportAckTemplate, id, sender, receiver, ack);
				}
			}
		} else if (chattype.equals("1")) {
			// For group and room reports, sender fills the groupid or roomid slot and receiver
			// fills the userid slot.
			message = String.format(groupReportTemplate, sender, id, receiver, ack);
		} else if (chattype.equals("2")) {
			message = String.format(roomReportTemplate, sender, id, receiver, ack);
		}

		TopicMessage mqttMessage = new TopicMessage("EpointMsgServerTopic", message);
		// Unlike sendLogin and sendMessage, exceptions from publish here are not caught and reach
		// the caller.
		client.publish(mqttMessage);
	}

	// 发送标识：IM启动后为true，出错后为false
	private static volatile boolean sendState;

	public void setSendState(boolean state) {
		// The field is static, so every instance of the class shares one flag.
		sendState = state;
	}

	/**
	 * 发送最Mqtt的连接信息
	 *
	 * @param connState
	 */
	public void broadcastMqttState(boolean connState) {
		Intent intent = new Intent();
		intent.setAction(UIDataReceiver.ACTION);
		// "02" reports connected and "01" disconnected.
		intent.putExtra("MQTTSTATE", connState ? "02" : "01");
		context.sendBroadcast(intent);
	}

	/**
	 * function:create filename
	 *
	 * @param imModel
	 * @return
	 */
	public String buildFileName(IMChatMsgModel imModel) {
		// Every tag marker is stripped from the content before the path is cut.
		String content = imModel.content;
		content = content.replace(MessageTags.MessageConstants.IMAGE_START, "");
		content = content.replace(MessageTags.MessageConstants.IMAGE_END, "");
		content = content.replace(MessageTags.MessageConstants.FILE_START, "");
		content = content.replace(MessageTags.MessageConstants.FILE_END, "");
		content = content.replace(MessageTags.MessageConstants.VOICE_START, "");
		content = content.replace(MessageTags.MessageConstants.VOICE_END, "");
		content = content.replace(MessageTags.MessageConstants.ALT_FILE_START, "");
		content = content.replace(MessageTags.MessageConstants.ALT_FILE_END, "");

		// The name is split at its last dot; a name without a dot splits at its end, giving an
		// empty extension.
		String fileName = content.substring(content.lastIndexOf("/") + 1);
		// 没有后缀的文件名：后缀为空
		int dot = fileName.lastIndexOf(".") < 0 ? fileName.length() : fileName.lastIndexOf(".");

		// For msgtype "0", the message id with its dashes removed is appended to the base name,
		// e.g. photo.jpg with id ab-12 gives photo-ab12.jpg, and notes gives notes-ab12. Other
		// types keep the name unchanged.
		if ("0".equals(imModel.msgtype)) {
			fileName = fileName.substring(0, dot) + "-" + imModel.msgid.replace("-", "")
					+ fileName.substring(dot);
		} else {
			fileName = fileName.substring(0, dot) + fileName.substring(dot);
		}
		return fileName;
	}

	/**
	 * function:扔送一个消息接受回执
	 *
	 * @param sequenceid
	 * @param sendState
	 */
	public void broadcastSendReceipt(String sequenceid, String sendState, String msgId) {
		// The UI receiver gets the new state together with both identifiers, so it can find the
		// matching row.
		Intent intent = new Intent();
		intent.setAction(UIDataReceiver.ACTION);
		intent.putExtra("sendState", sendState);
		intent.putExtra("fromSequenceId", sequenceid);
		intent.putExtra("msgId", msgId);
		context.sendBroadcast(intent);
	}
}
