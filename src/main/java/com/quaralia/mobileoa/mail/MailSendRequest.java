/*
 * Sends a mail. The subject, content, notice flag, outbox guid and the to, secret and copy
 * recipient lists go into one JSON body with the current user's guid, which is posted to
 * Mail_Send_V6. The call's result is handed back through MessageDispatcher.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 发送邮件请求
 * 
 */

public class MailSendRequest extends MessageDispatcher {
	/**
	 * 主题
	 */
	public String subject;
	/**
	 * 主送对象的ID列表
	 */
	public String receiverGuids;
	/**
	 * 秘送对象的ID列表
	 */
	public String secretUserGuidList = "";
	/**
	 * 抄送对象的ID列表
	 */
	public String ccGuids = "";
	/**
	 * 邮件内容
	 */
	public String content;

	/**
	 * 是否短信通知
	 */
	public String notice;

	/**
	 * Sent as OutboxGuid; left null it is passed to addProperty as null.
	 */
	public String outboxGuid;

	public MailSendRequest(int msgWhat, MessageListener msgListener) {
		super(msgWhat, msgListener);
	}

	@Override
	public Object execute() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		jsonObject.addProperty("Subject", subject);
		jsonObject.addProperty("ToUserGuidList", receiverGuids);
		jsonObject.addProperty("SecretUserGuidList", secretUserGuidList);
		// A null copy list is sent as "", the same as its default; the secret list has a ""
		// default but no null check.
		jsonObject.addProperty("ChaoSongUserGuidList", ccGuids == null ? "" : ccGuids);

		jsonObject.addProperty("MailContent", content);
		jsonObject.addProperty("IFNotice", notice);
		jsonObject.addProperty("OutboxGuid", outboxGuid);

		return AvatarUrlBuilder.callService(jsonObject, "Mail_Send_V6");
	}

}
