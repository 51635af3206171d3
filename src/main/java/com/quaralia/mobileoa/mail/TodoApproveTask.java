/*
 * Fetches the detail of one pending item. It sends the stored user guid and messageItemGuid to
 * Handle_GetWaitHandleDetail_V6.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取待办详情
 */
public class TodoApproveTask extends MessageDispatcher {
    /**
     * MessageItemGuid
     */
    public String messageItemGuid;

    public TodoApproveTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("MessageItemGuid", messageItemGuid);
        return AvatarUrlBuilder.callService(object, "Handle_GetWaitHandleDetail_V6");
    }
}
