/*
 * Deletes mails. It builds a JSON body of the current user's guid, read from config, and
 * mailGuidList, and returns the result of calling the Mail_Delete_V6 service. The caller sets
 * mailGuidList before the task runs.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 删除邮件请求
 * 
 */

public class MailDeleteRequest extends MessageDispatcher {
	/**
	 * 邮件ID的组合字符串
	 */
	public String mailGuidList;

	/**
	 * msgWhat and the listener go to MessageDispatcher, which delivers the result of execute.
	 */
	public MailDeleteRequest(int msgWhat, MessageListener msgListener) {
		super(msgWhat, msgListener);
	}

	@Override
	public Object execute() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		jsonObject.addProperty("MailGuidList", mailGuidList);

		return AvatarUrlBuilder.callService(jsonObject, "Mail_Delete_V6");
	}
}
