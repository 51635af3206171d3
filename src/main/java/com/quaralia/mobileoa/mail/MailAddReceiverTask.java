/*
 * Adds readers to a mail by sending the config user GUID, mailGuid and userList to
 * Mail_AddReceiver_V6 through AvatarUrlBuilder.callService and returning that result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 增加下阅对象
 * 
 */
public class MailAddReceiverTask extends MessageDispatcher {
	/*
	 参数模型
	 */
	public String mailGuid;
	/**
	 * Passed through as one string under the lowercase key userList; this task neither splits nor
	 * checks it.
	 */
	public String userList;

	public MailAddReceiverTask(int type,MessageListener listener) {
		super(type, listener);
	}

	@Override
	public Object execute() {
		JsonObject object = new JsonObject();
		object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		object.addProperty("MailGuid", mailGuid);
		object.addProperty("userList", userList);
		return AvatarUrlBuilder.callService(object, "Mail_AddReceiver_V6");
	}
}
