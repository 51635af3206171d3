/*
 * Adds a feedback entry to a mail by sending the config user GUID, mailGuid, the notify value and
 * the content to Mail_AddFeedBack_V6 through AvatarUrlBuilder.callService, returning that result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 增加批办反馈
 *
 */
public class MailAddFeedBackTask extends MessageDispatcher {
	/*
	 参数模型
	 */
	public String mailGuid;
	public String notifyOtherUser;
	public String feedBackContent;

	public MailAddFeedBackTask(int type,MessageListener listener) {
		super(type, listener);
	}

	@Override
	public Object execute() {
		JsonObject object = new JsonObject();
		object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
		object.addProperty("MailGuid", mailGuid);
		// notifyOtherUser goes out under the key NotcieOtherUser, which is not the same text as
		// the field name.
		object.addProperty("NotcieOtherUser", notifyOtherUser);
		object.addProperty("FeedBackContent", feedBackContent);
		return AvatarUrlBuilder.callService(object, "Mail_AddFeedBack_V6");
	}
}
