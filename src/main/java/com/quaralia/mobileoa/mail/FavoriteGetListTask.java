/*
 * Fetches one page of favorites, optionally filtered by folder and title. execute sends those
 * fields and the config user GUID to Favorite_GetList_V6 through AvatarUrlBuilder.callService.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取收藏分页列表信息
 *
 */
public class FavoriteGetListTask extends MessageDispatcher {
    public String categoryGuid = "";
    public String title = "";
    /**
     * The two paging ints default to 0 and are sent as JSON numbers, while the text filters
     * default to "" and go out as strings.
     */
    public int pageSize;
    public int currentPageIndex;

    public FavoriteGetListTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid",
                ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("CategoryGuid", categoryGuid);
        object.addProperty("txtTitle", title);
        object.addProperty("PageSize", pageSize);
        object.addProperty("CurrentPageIndex", currentPageIndex);
        return AvatarUrlBuilder.callService(object, "Favorite_GetList_V6");
    }
}
