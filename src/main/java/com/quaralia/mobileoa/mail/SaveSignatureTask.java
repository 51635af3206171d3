/*
 * Updates one item of the user's profile: infoType names the item and value holds its new content.
 * Both are sent with the user guid to User_UpdateInfo_V6.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 修改个人信息的一项
 */
public class SaveSignatureTask extends MessageDispatcher {
    /**
     * 修改项：mobile、office、home、email
     */
    public String infoType;
    /**
     * 新值
     */
    public String value;

    public SaveSignatureTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("Type", infoType);
        object.addProperty("Value", value);
        return AvatarUrlBuilder.callService(object, "User_UpdateInfo_V6");
    }
}
