/*
 * Fetches one page of information items, filtered by keyword and category, from WebInfo_GetView_V6
 * through AvatarUrlBuilder.callService, sending the config user GUID with them.
 */
package com.quaralia.mobileoa.mail;

import android.text.TextUtils;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 网上 看点分页列表请求
 *
 */
public class WebInfoSearchTask extends MessageDispatcher {
    public String keyWord;
    public String categoryGuid;
    public String currentPageIndex;

    public WebInfoSearchTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid",
                ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("KeyWord", keyWord);
        // A null or empty page index falls back to "1" and PageSize is fixed at 20, so the caller
        // only picks the page; for example, currentPageIndex "" requests page 1 of 20 items.
        object.addProperty("CurrentPageIndex",
                TextUtils.isEmpty(currentPageIndex) ? "1" : currentPageIndex);
        object.addProperty("PageSize", 20);
        object.addProperty("CategoryGuid", categoryGuid);
        return AvatarUrlBuilder.callService(object, "WebInfo_GetView_V6");
    }
}
