/*
 * Builds the fixed path cache/commonapp.json under AppUtil's storage path for the common-app
 * cache.
 */
package com.quaralia.mobileoa.action;

import com.quaralia.frame.core.app.AppUtil;

/**
 * 常用应用缓存
 */
public class CommonAppCache {

    /**
     * 常用应用缓存文件路径
     */
    public static String getCachePath() {
        return AppUtil.getStoragePath() + "/cache/commonapp.json";
    }
}
