/*
 * Either finishes or reassigns a mail task. execute sends the config user GUID and mailGuid to one
 * of two services, chosen from taskEndFlag, and returns callService's result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 是否办结/是否转办请求
 * 
 */
public class MailTaskEndOrConvertTask extends MessageDispatcher {
	/*
	 * 获取参数模型
	 */
	public String mailGuid;
	// 1是办结,其他是转办
	public String taskEndFlag;

	public MailTaskEndOrConvertTask(int type, MessageListener listener) {
		super(type, listener);
	}

	@Override
	public Object execute() {
		JsonObject object = new JsonObject();
		object.addProperty("UserGuid",
				ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		object.addProperty("MailGuid", mailGuid);
		// Only the exact string "1" selects Mail_TaskEnd_V6; null, "0" and " 1" all go to
		// Mail_ConvertTask_V6.
		String url = "1".equals(taskEndFlag) ? "Mail_TaskEnd_V6"
				: "Mail_ConvertTask_V6";
		return AvatarUrlBuilder.callService(object, url);
	}
}
