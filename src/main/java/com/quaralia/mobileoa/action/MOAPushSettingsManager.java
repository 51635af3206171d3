/*
 * Reads the four push-notification switches from ConfigManager into a MOASetMessagePushModel.
 */
package com.quaralia.mobileoa.action;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileoa.model.MOASetMessagePushModel;

/**
 * 消息推送设置，各项保存为"0"时关闭，默认全部开启
 */
public class MOAPushSettingsManager {
    public static final String KEY_NOTIFY = "MOA_Push_Notify";
    public static final String KEY_SOUND = "MOA_Push_Sound";
    public static final String KEY_VIBRATE = "MOA_Push_Vibrate";
    public static final String KEY_MICROBACK = "MOA_Push_MicroBack";

    public static MOASetMessagePushModel getPushSettings() {
        MOASetMessagePushModel model = new MOASetMessagePushModel();
        // Only the exact string "0" turns a switch off; a missing value (null) or any other text
        // reads as on.
        model.notify = !"0".equals(ConfigManager.getConfigValue(KEY_NOTIFY));
        model.sound = !"0".equals(ConfigManager.getConfigValue(KEY_SOUND));
        model.vibrate = !"0".equals(ConfigManager.getConfigValue(KEY_VIBRATE));
        model.microBack = !"0".equals(ConfigManager.getConfigValue(KEY_MICROBACK));
        return model;
    }
}
