/*
 * Keeps the lock pattern as a string under one config key. savePattern turns the char array into
 * that string, and an empty or missing value counts as no pattern set.
 */
package com.quaralia.frame.common;

import android.text.TextUtils;

import com.quaralia.frame.core.data.config.ConfigManager;

/**
 * 手势密码（保存在配置中）
 */
public class PatternManager {
	private static final String KEY_PATTERN = "MOAConfigKeys_LockPattern";

	public static boolean isPatternSet() {
		return !TextUtils.isEmpty(ConfigManager.getConfigValue(KEY_PATTERN));
	}

	public static String getPattern() {
		return ConfigManager.getConfigValue(KEY_PATTERN);
	}

	public static void savePattern(char[] pattern) {
		ConfigManager.setConfigValue(KEY_PATTERN, new String(pattern));
	}

	public static void clearPattern() {
		ConfigManager.removeConfigValue(KEY_PATTERN);
	}
}
