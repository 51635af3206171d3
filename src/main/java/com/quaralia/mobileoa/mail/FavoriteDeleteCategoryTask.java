/*
 * Deletes a custom favorites folder by sending the config user GUID and categoryGuid to
 * Favorite_DeleteCategory_V6 through AvatarUrlBuilder.callService, returning that call's result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 删除自定义目录
 *
 */
public class FavoriteDeleteCategoryTask extends MessageDispatcher {
    /**
     * Must be set before execute; left null, it is sent as JSON null.
     */
    public String categoryGuid;

    public FavoriteDeleteCategoryTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("CategoryGuid", categoryGuid);
        return AvatarUrlBuilder.callService(object, "Favorite_DeleteCategory_V6");
    }
}
