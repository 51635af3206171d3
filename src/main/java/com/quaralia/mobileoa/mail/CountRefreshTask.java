/*
 * Requests new-item counts from the server. The three public fields are copied into the request
 * under MessageKey, MessageValue and Extra, so the caller sets them before execute.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取待办、邮件新消息数
 */
public class CountRefreshTask extends MessageDispatcher {
    /**
     * A field left null is still added; Gson stores a null string as JSON null.
     */
    public String messageKey;
    public String messageValue;
    public String extra;

    public CountRefreshTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("MessageKey", messageKey);
        object.addProperty("MessageValue", messageValue);
        object.addProperty("Extra", extra);
        return AvatarUrlBuilder.callService(object, "Message_GetNewCount_V6");
    }
}
