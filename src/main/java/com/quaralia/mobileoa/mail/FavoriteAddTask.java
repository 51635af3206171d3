/*
 * Adds an item to the user's favorites. execute sends the config user GUID plus category, name,
 * type, relation GUID and URL to Favorite_Add_V6 through AvatarUrlBuilder.callService and returns
 * that result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 新增收藏
 *
 */
public class FavoriteAddTask extends MessageDispatcher {
    public String categoryGuid;
    public String categoryName;
    public String favName;
    public String favType;
    public String relationGuid;
    /**
     * Only favUrl has a default, so FavUrl is sent as "" when unset, while the other unset fields
     * go out as JSON null.
     */
    public String favUrl = "";

    public FavoriteAddTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid",
                ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("CategoryGuid", categoryGuid);
        object.addProperty("CategoryName", categoryName);
        object.addProperty("FavName", favName);
        object.addProperty("FavUrl", favUrl);
        object.addProperty("FavType", favType);
        object.addProperty("RelationGuid", relationGuid);
        return AvatarUrlBuilder.callService(object, "Favorite_Add_V6");
    }
}
