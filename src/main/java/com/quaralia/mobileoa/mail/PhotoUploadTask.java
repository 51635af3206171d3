/*
 * Uploads a new profile photo. The caller sets extension and the Base64 imageData, and execute
 * sends both with the user guid.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 上传头像
 */
public class PhotoUploadTask extends MessageDispatcher {
    /**
     * Sent unchanged as Extension. It is not checked against the image data.
     */
    public String extension;
    /**
     * Base64编码的图片
     */
    public String imageData;

    public PhotoUploadTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("Extension", extension);
        object.addProperty("ImageData", imageData);
        return AvatarUrlBuilder.callService(object, "User_UploadPhoto_V6");
    }
}
