/*
 * Fetches one page of system alerts for the stored user. Paging comes from the two public fields,
 * which must be set before execute.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 分页获取系统提醒列表（最新的在前）
 */
public class MessageOperateTask extends MessageDispatcher {
    /**
     * 每页条数
     */
    public String pageSize;
    /**
     * 页码，从1开始
     */
    public String currentPageIndex;

    public MessageOperateTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("PageSize", pageSize);
        object.addProperty("CurrentPageIndex", currentPageIndex);
        return AvatarUrlBuilder.callService(object, "Message_GetSysAlertList_V6");
    }
}
