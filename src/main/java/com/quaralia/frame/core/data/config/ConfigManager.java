package com.quaralia.frame.core.data.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaralia.frame.core.app.AppUtil;

/**
 * 本地配置存储（键值对，应用重启后仍保留）
 */
public class ConfigManager {
	private static final String CONFIG_NAME = "frame_config";

	private static SharedPreferences getPreferences() {
		return AppUtil.getApplicationContext().getSharedPreferences(CONFIG_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * 读取配置，没有该键时返回 ""
	 */
	public static String getConfigValue(String key) {
		return getPreferences().getString(key, "");
	}

	public static void setConfigValue(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public static void removeConfigValue(String key) {
		getPreferences().edit().remove(key).commit();
	}
}
