/*
 * Fetches one page of pending items for the stored user, filtered by keyword and category. Every
 * value comes from a public field the caller sets before execute.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 分页获取待办列表
 */
public class TodoSignTask extends MessageDispatcher {
    /**
     * 页码
     */
    public String currentPageIndex;
    /**
     * 类别：fw、sw、sp，空为全部
     */
    public String category;
    /**
     * 搜索关键字
     */
    public String keyWord;
    public String attachPath;
    /**
     * 每页条数
     */
    public String pageSize;

    public TodoSignTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("KeyWord", keyWord);
        // category goes out under the key Type. For example, "fw" narrows the list to one
        // category, while an empty value asks for all of them.
        object.addProperty("Type", category);
        object.addProperty("CurrentPageIndex", currentPageIndex);
        // Paging values are strings, e.g. "1" and "15" for the first fifteen items.
        object.addProperty("PageSize", pageSize);
        return AvatarUrlBuilder.callService(object, "Handle_GetWaitHandleList_V6");
    }
}
