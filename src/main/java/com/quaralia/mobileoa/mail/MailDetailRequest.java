/*
 * Fetches one mail's content. It sends the current user's guid from config and mailGuid to the
 * Mail_GetDetail_V6 service and returns the call's result, which MessageDispatcher delivers under
 * msgWhat.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取邮件内容请求
 * 
 */

public class MailDetailRequest extends MessageDispatcher {
	/**
	 * 邮件ID
	 */
	public String mailGuid;

	public MailDetailRequest(int msgWhat, MessageListener msgListener) {
		super(msgWhat, msgListener);
	}

	@Override
	public Object execute() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		jsonObject.addProperty("MailGuid", mailGuid);
		return AvatarUrlBuilder.callService(jsonObject, "Mail_GetDetail_V6");
	}

}
