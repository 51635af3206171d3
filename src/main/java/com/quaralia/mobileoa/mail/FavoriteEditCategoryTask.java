/*
 * Updates an existing custom favorites folder. execute sends the config user GUID and all five
 * public fields to Favorite_EditCategory_V6 through AvatarUrlBuilder.callService and returns that
 * result.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 编辑自定义目录
 *
 */
public class FavoriteEditCategoryTask extends MessageDispatcher {
    /**
     * Every field defaults to "", so an unset field is sent as an empty string and never as JSON
     * null; categoryGuid picks the folder being edited.
     */
    public String categoryDesc = "";
    public String categoryName = "";
    public String orderNumber = "";
    public String parentCategoryGuid = "";
    public String categoryGuid = "";

    public FavoriteEditCategoryTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid",
                ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("txtCatDes", categoryDesc);
        object.addProperty("CategoryName", categoryName);
        object.addProperty("OrderNumber", orderNumber);
        object.addProperty("ParentCategoryGuid", parentCategoryGuid);
        object.addProperty("CategoryGuid", categoryGuid);
        return AvatarUrlBuilder.callService(object, "Favorite_EditCategory_V6");
    }
}
