/*
 * Fetches the folder list under one network-disk folder, named by folderGuid. It returns the
 * NetDisk_GetFolderList_V6 reply.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取网盘文件夹列表
 */
public class FolderListTask extends MessageDispatcher {
    /**
     * Must be set before execute; it is sent unchanged as FolderGuid.
     */
    public String folderGuid;

    public FolderListTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("FolderGuid", folderGuid);
        return AvatarUrlBuilder.callService(object, "NetDisk_GetFolderList_V6");
    }
}
