/*
 * Deletes a network-disk item or cancels its share. The service is chosen from the type given to
 * the constructor, and targetGuid names the item.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 网盘删除（请求码5）或取消共享（请求码7）
 */
public class DeleteTask extends MessageDispatcher {
    public String targetGuid;
    private int type;

    public DeleteTask(int type, MessageListener listener) {
        super(type, listener);
        // The type is also kept here because execute branches on it. A type of 7 calls
        // NetDisk_CancelShare_V6; any other value, 5 included, calls NetDisk_Delete_V6.
        this.type = type;
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("Guid", targetGuid);
        return AvatarUrlBuilder.callService(object, type == 7 ? "NetDisk_CancelShare_V6" : "NetDisk_Delete_V6");
    }
}
