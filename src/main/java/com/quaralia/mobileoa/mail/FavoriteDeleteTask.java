/*
 * Removes a favorite by sending the config user GUID and relationGuid to Favorite_Delete_V6
 * through AvatarUrlBuilder.callService and returning that result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 删除收藏
 *
 */
public class FavoriteDeleteTask extends MessageDispatcher {
    /**
     * Keys the favorite by the same RelationGuid value that FavoriteAddTask and
     * FavoriteHasCollectTask send.
     */
    public String relationGuid;

    public FavoriteDeleteTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid",
                ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("RelationGuid", relationGuid);
        return AvatarUrlBuilder.callService(object, "Favorite_Delete_V6");
    }
}
