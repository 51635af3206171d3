/*
 * Fetches the current user's custom favorites folders. execute sends only the user GUID stored in
 * config under MOA_KEY_UserGuid to Favorite_GetCategoryList_V6 through
 * AvatarUrlBuilder.callService and returns that call's result; the task takes no other inputs.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取当前用户对应的自定义目录信息
 *
 */
public class FavoriteGetCategoryListTask extends MessageDispatcher {
    public FavoriteGetCategoryListTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid",
                ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        return AvatarUrlBuilder.callService(object, "Favorite_GetCategoryList_V6");
    }

}
