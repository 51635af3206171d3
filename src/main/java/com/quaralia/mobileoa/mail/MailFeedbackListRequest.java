/*
 * Fetches the feedback list of one mail. It sends the current user's guid from config and mailGuid
 * to the Mail_GetFeedBackList_V6 service and returns the call's result, which MessageDispatcher
 * delivers to its listener.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取反馈列表
 */
public class MailFeedbackListRequest extends MessageDispatcher {
	/**
	 * 邮件ID
	 */
	public String mailGuid;

	public MailFeedbackListRequest(int msgWhat, MessageListener msgListener) {

		super(msgWhat, msgListener);
	}

	@Override
	public Object execute() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		jsonObject.addProperty("MailGuid", mailGuid);
		return AvatarUrlBuilder.callService(jsonObject, "Mail_GetFeedBackList_V6");
	}

}
