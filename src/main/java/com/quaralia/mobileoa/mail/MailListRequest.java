/*
 * Fetches one page of 20 mails. boxType picks the service: the unread-list controller name itself
 * selects the unread list, box "1" selects the task-tracking list, and any other value selects the
 * plain list. KeyWord and page number are sent each time.
 */
package com.quaralia.mobileoa.mail;

import android.text.TextUtils;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取邮件列表请求
 * 
 */

public class MailListRequest extends MessageDispatcher {

	/**
	 * 如果不传pageIndex，表示从第一页开始获取
	 */
	public String pageIndex;
	/**
	 * 邮箱类型
	 */
	public String boxType;
	/**
	 * 搜索关键词
	 */
	public String keyWord;

	public MailListRequest(int msgWhat, MessageListener msgListener) {
		super(msgWhat, msgListener);
	}

	@Override
	public Object execute() {
		String controller = "Mail_GetList_V6";
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));

		// For the unread list boxType is not sent, because its value is the controller name rather
		// than a box code.
		if ("Mail_GetUnreadList_V6".equals(boxType)) {
			// 未读邮件
			controller = "Mail_GetUnreadList_V6";
		} else {
			// 所有邮件
			jsonObject.addProperty("boxType", boxType);

			// Box "1" adds NeedTaskMonitor and switches to Mail_TaskGetList_V6, while still
			// sending boxType "1".
			if ("1".equals(boxType)) {
				// 任务跟踪与督办
				jsonObject.addProperty("NeedTaskMonitor", "1");
				controller = "Mail_TaskGetList_V6";
			}
		}
		jsonObject.addProperty("KeyWord", keyWord);
		// An unset or empty pageIndex requests page "1"; "3" requests the third page.
		jsonObject.addProperty("CurrentPageIndex", TextUtils.isEmpty(pageIndex) ? "1" : pageIndex);
		jsonObject.addProperty("PageSize", 20);

		return AvatarUrlBuilder.callService(jsonObject, controller);
	}
}
