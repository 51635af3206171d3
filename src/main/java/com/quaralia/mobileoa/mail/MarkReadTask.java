/*
 * Tells the server to stop reminding about the given alerts. It sends the stored user guid and the
 * joined alert guids.
 */
package com.quaralia.mobileoa.mail;

import android.text.TextUtils;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 提醒标为不再提醒
 */
public class MarkReadTask extends MessageDispatcher {
    /**
     * Must be set before execute, since it is joined without a check.
     */
    public String[] messageGuids;

    public MarkReadTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        // Guids are joined with semicolons, so {"a","b"} becomes "a;b". A single guid goes alone.
        object.addProperty("InfoGuidList", TextUtils.join(";", messageGuids));
        return AvatarUrlBuilder.callService(object, "Message_SetNoRemind_V6");
    }
}
