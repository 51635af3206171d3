/*
 * Fetches the feedback view for one information item by sending the config user GUID and infoGuid
 * to WebInfo_GetFeedBackView_V6 through AvatarUrlBuilder.callService and returning that result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 查看批办
 *
 */
public class FeedBackViewTask extends MessageDispatcher {
    /**
     * This is the same key that WebInfoDetailTask sends as InfoGuid; it must be set before
     * execute.
     */
    public String infoGuid;

    public FeedBackViewTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty(
                "UserGuid",
                ConfigManager
                        .getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("InfoGuid", infoGuid);
        return AvatarUrlBuilder.callService(object, "WebInfo_GetFeedBackView_V6");
    }
}
