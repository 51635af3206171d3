/*
 * Fetches the detail of one information item by sending the config user GUID and infoGuid to
 * WebInfo_GetDetail_V6 through AvatarUrlBuilder.callService and returning that call's result
 * unchanged.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 网上看点详情请求
 *
 */
public class WebInfoDetailTask extends MessageDispatcher {
    /**
     * Must be set before execute; null is sent as JSON null.
     */
    public String infoGuid;

    public WebInfoDetailTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid",
                ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("InfoGuid", infoGuid);
        return AvatarUrlBuilder.callService(object, "WebInfo_GetDetail_V6");
    }
}
