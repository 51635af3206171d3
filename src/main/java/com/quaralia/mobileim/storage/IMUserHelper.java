/*
 * Derives the instant-messaging user id and server addresses from values held in ConfigManager;
 * getServerUrl keeps only the scheme and authority of the platform address and appends /imserver,
 * and buildUrlWithParam and buildUrl build on it.
 */
package com.quaralia.mobileim.storage;

import android.net.Uri;

import com.quaralia.frame.core.data.config.ConfigManager;

/**
 * 即时通讯用户与服务器地址
 */
public class IMUserHelper {

	/**
	 * 当前用户的即时通讯ID（即SequenceId）
	 */
	public static String getCurrentUserId() {
		return ConfigManager.getConfigValue("MOAConfigKeys_SequenceId");
	}

	/**
	 * 即时通讯服务器地址（中间平台所在的服务器），末尾不带"/"
	 */
	public static String getServerUrl() {
		Uri uri = Uri.parse(ConfigManager.getConfigValue("MOA_PLATFORM_ADDRESS"));
		return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/imserver";
	}

	/**
	 * 即时通讯接口地址（返回XML）
	 */
	public static String buildUrlWithParam(String method, String key, String value) {
		// Only value is URL-encoded; method and key are inserted as given.
		return getServerUrl() + "/service?method=" + method + "&" + key + "=" + Uri.encode(value);
	}

	public static String buildUrl(String method, String userId) {
		return buildUrlWithParam(method, "userid", userId);
	}
}
