/*
 * Requests one page of the user directory. execute builds a JSON body with an empty parent unit
 * and an empty keyword, takes the user GUID from MOABaseInfo rather than config, writes the body
 * to the Android log and sends it to Address_GetAllUserList_V6 through
 * AvatarUrlBuilder.callService.
 */
package com.quaralia.mobileoa.mail;

import android.util.Log;

import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonObject;

/**
 * 获取人员列表
 *
 */
public class GetAllUserListTask extends MessageDispatcher {
    /**
     * The page index is a String and is sent as JSON text, while pageSize is an int and is sent as
     * a number.
     */
    public String currentPageIndex;
    public int pageSize;

    public GetAllUserListTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("UserGuid", MOABaseInfo.getUserGuid());
        dataObj.addProperty("ParentOUGuid", "");
        dataObj.addProperty("KeyWord", "");
        dataObj.addProperty("CurrentPageIndex", currentPageIndex);
        dataObj.addProperty("PageSize", pageSize);
        Log.i("GetAllUserListTask", dataObj.toString());
        return AvatarUrlBuilder.callService(dataObj, "Address_GetAllUserList_V6");
    }
}
