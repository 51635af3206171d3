/*
 * Creates a custom favorites folder by sending the config user GUID and the four public fields to
 * Favorite_AddCategory_V6 through AvatarUrlBuilder.callService, returning that call's result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 新增自定义目录
 *
 */
public class FavoriteAddCategoryTask extends MessageDispatcher {
    public String categoryDesc;
    public String categoryName;
    /**
     * Defaults to an empty string, so OrderNumber is sent as "" rather than JSON null when unset;
     * the other three fields have no default and go out as null.
     */
    public String orderNumber = "";
    public String parentCategoryGuid;

    public FavoriteAddCategoryTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid",
                ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        // The description goes out under the key txtCatDes, as in FavoriteEditCategoryTask.
        object.addProperty("txtCatDes", categoryDesc);
        object.addProperty("CategoryName", categoryName);
        object.addProperty("OrderNumber", orderNumber);
        object.addProperty("ParentCategoryGuid", parentCategoryGuid);
        return AvatarUrlBuilder.callService(object, "Favorite_AddCategory_V6");
    }
}
