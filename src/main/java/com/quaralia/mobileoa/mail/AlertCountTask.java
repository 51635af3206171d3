/*
 * Requests the system-alert total for the logged-in user. The only input is the user guid stored
 * in ConfigManager.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取系统提醒总数
 */
public class AlertCountTask extends MessageDispatcher {

    public AlertCountTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        return AvatarUrlBuilder.callService(object, "Message_GetSysAlertNum_V6");
    }
}
