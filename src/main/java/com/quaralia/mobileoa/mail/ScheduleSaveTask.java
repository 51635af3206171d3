/*
 * Saves one schedule entry through Schedule_Save_V6. The caller sets scheduleModel, and execute
 * copies its fields one by one into the request.
 */
package com.quaralia.mobileoa.mail;

import com.quaralia.mobileoa.model.MOAScheduleModel;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.google.gson.JsonObject;

/**
 * 新增或修改日程
 */
public class ScheduleSaveTask extends MessageDispatcher {
    /**
     * Must be non-null before execute, because every field is read from it without a check.
     */
    public MOAScheduleModel scheduleModel;

    public ScheduleSaveTask(int type, MessageListener listener) {
        super(type, listener);
    }

    @Override
    public Object execute() {
        JsonObject object = new JsonObject();
        // Each JSON key matches the model field name it comes from, so a renamed field must be
        // renamed in both places. The stored user guid is added first.
        object.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
        object.addProperty("ScheduleGuid", scheduleModel.ScheduleGuid);
        object.addProperty("Subject", scheduleModel.Subject);
        object.addProperty("Location", scheduleModel.Location);
        object.addProperty("FromDateTime", scheduleModel.FromDateTime);
        object.addProperty("ToDateTime", scheduleModel.ToDateTime);
        object.addProperty("ActivityDescription", scheduleModel.ActivityDescription);
        object.addProperty("Importance", scheduleModel.Importance);
        object.addProperty("IFNotice", scheduleModel.IFNotice);
        object.addProperty("SendTime", scheduleModel.SendTime);
        object.addProperty("TXMobile", scheduleModel.TXMobile);
        return AvatarUrlBuilder.callService(object, "Schedule_Save_V6");
    }
}
