/*
 * Fetches the logged-in user's schedule list. The only input sent is the user guid from
 * ConfigManager.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 获取当前用户的日程列表，结果由ScheduleUtil.parseScheduleList解析
 */
public class ScheduleListTask extends MessageDispatcher {

    public ScheduleListTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        return AvatarUrlBuilder.callService(object, "Schedule_GetList_V6");
    }
}
