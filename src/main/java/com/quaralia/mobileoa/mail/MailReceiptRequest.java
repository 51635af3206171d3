/*
 * Recalls a sent mail from some recipients. It sends the current user's guid, mailGuid and
 * receiveUserGuidList to the Mail_ShouHui_V6 service and returns the result. As a BaseTask it
 * takes no message code or listener.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 邮件收回
 */
public class MailReceiptRequest extends BaseTask {
	/**
	 * 邮件ID
	 */
	public String mailGuid;
	/**
	 * 收回用户列表
	 */
	public String receiveUserGuidList;

	@Override
	public Object execute() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		jsonObject.addProperty("MailGuid", mailGuid);
		jsonObject.addProperty("ReceiveUserGuidList", receiveUserGuidList);
		return AvatarUrlBuilder.callService(jsonObject, "Mail_ShouHui_V6");
	}
}
