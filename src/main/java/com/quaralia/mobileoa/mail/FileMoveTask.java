/*
 * Creates a network-disk folder named folderName under the folder parentGuid. execute sends both
 * values, with the stored user guid, to NetDisk_CreateFolder_V6.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 网盘新建文件夹
 */
public class FileMoveTask extends MessageDispatcher {
    /**
     * 上级文件夹guid
     */
    public String parentGuid;
    /**
     * 新文件夹名称
     */
    public String folderName;

    public FileMoveTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("ParentGuid", parentGuid);
        object.addProperty("FolderName", folderName);
        return AvatarUrlBuilder.callService(object, "NetDisk_CreateFolder_V6");
    }
}
