/*
 * Fetches the sign-off opinions of one mail. It sends the current user's guid and mailGuid to the
 * Mail_SignLst_V6 service and returns the result. As a BaseTask it takes no message code or
 * listener.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取签阅意见
 */

public class MailSignListRequest extends BaseTask {
	/**
	 * 邮件ID
	 */
	public String mailGuid;

	@Override
	public Object execute() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		jsonObject.addProperty("MailGuid", mailGuid);

		return AvatarUrlBuilder.callService(jsonObject, "Mail_SignLst_V6");
	}
}
