/*
 * Returns the info categories under one parent. It may first refresh the local category table from
 * the server, so the result type depends on the outcome: a list on success, or the raw reply on
 * failure.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.WebInfoHelper;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * 获取信息栏目：local为true时读本地栏目表，否则从服务端获取整棵栏目树并存入本地，
 * 成功时返回parentGuid下的栏目列表(ArrayList)，失败时返回服务端结果(JsonObject)
 */
public class WebInfoCategoryTask extends MessageDispatcher {
    /**
     * When true, no request is made and only the local table is read.
     */
    public boolean local;
    /**
     * 上级栏目guid，null为顶级
     */
    public String parentGuid;

    public WebInfoCategoryTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        // A null parent becomes "", so the same key is used both for the server request and for
        // the local query.
        String parent = parentGuid == null ? "" : parentGuid;
        if (!local) {
            JsonObject object = new JsonObject();
            object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
            object.addProperty("ParentCategoryGuid", parent);
            JsonObject result = AvatarUrlBuilder.callService(object, "WebInfo_GetCateGoryTree_V6");
            // On a failed check the raw reply is returned and the local table is left as it was.
            if (!AvatarUrlBuilder.checkResult(result, false, null)) {
                return result;
            }
            // Saved before the query below, so the returned list reflects the tree just fetched.
            WebInfoHelper.saveCategories(result);
        }
        // Copied into a new ArrayList.
        return new ArrayList<>(WebInfoHelper.queryCategories(parent));
    }
}
