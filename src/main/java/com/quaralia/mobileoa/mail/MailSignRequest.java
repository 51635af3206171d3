/*
 * Marks mails as read. It sends the current user's guid from config and mailGuidList to the
 * Mail_SignMail_V6 service and returns the call's result, which MessageDispatcher delivers under
 * msgWhat to its listener.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 标记邮件为已阅请求
 * 
 */

public class MailSignRequest extends MessageDispatcher {

	/**
	 * 邮件ID的组合字符串
	 */
	public String mailGuidList;

	public MailSignRequest(int msgWhat, MessageListener msgListener) {
		super(msgWhat, msgListener);

	}

	@Override
	public Object execute() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		jsonObject.addProperty("MailGuidList", mailGuidList);

		return AvatarUrlBuilder.callService(jsonObject, "Mail_SignMail_V6");
	}

}
