/*
 * Stores a module's on/off switch in ConfigManager under the module id itself, as "1" or "0".
 */
package com.quaralia.mobileoa.action;

import com.quaralia.frame.core.data.config.ConfigManager;

/**
 * 应用模块配置
 */
public class MOAActionHelper {

    /**
     * 保存模块开关，"1"开启，"0"关闭
     */
    public static void updateAppConfig(String moduleId, boolean enabled) {
        ConfigManager.setConfigValue(moduleId, enabled ? "1" : "0");
    }
}
