/*
 * Asks the server for upload information before a file goes to the network disk. The caller fills
 * folderGuid, fileName and fileSize, and execute packs them with the user guid.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 网盘上传前申请上传信息（ClientGuid、AttachGuid）
 */
public class FileUpdateTask extends MessageDispatcher {
    /**
     * 目标文件夹guid
     */
    public String folderGuid;
    /**
     * 文件大小
     */
    public long fileSize;
    /**
     * Sent as FileName.
     */
    public String fileName;

    public FileUpdateTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("FolderGuid", folderGuid);
        object.addProperty("FileName", fileName);
        // fileSize goes out as a JSON number while the other fields are strings; a 2048-byte file
        // is sent as FileSize 2048.
        object.addProperty("FileSize", fileSize);
        return AvatarUrlBuilder.callService(object, "NetDisk_GetUploadInfo_V6");
    }
}
