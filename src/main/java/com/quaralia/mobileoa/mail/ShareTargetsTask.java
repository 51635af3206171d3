/*
 * Shares a network-disk item, named by guid, either with everyone or with one department,
 * depending on scope and ouGuid.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 网盘共享：scope为"ALL"时共享给所有人，否则共享给ouGuid部门
 */
public class ShareTargetsTask extends MessageDispatcher {
    public String guid;
    public String scope;
    public String ouGuid;

    public ShareTargetsTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("Guid", guid);
        // A null scope or ouGuid becomes an empty string, so both keys always carry a string. For
        // example, scope "ALL" with a null ouGuid sends Scope "ALL" and OUGuid "".
        object.addProperty("Scope", scope == null ? "" : scope);
        object.addProperty("OUGuid", ouGuid == null ? "" : ouGuid);
        return AvatarUrlBuilder.callService(object, "NetDisk_Share_V6");
    }
}
