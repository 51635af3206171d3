/*
 * Returns the app's version name through ChatNotifyHelper, using the global context from AppUtil.
 */
package com.quaralia.frame.common;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.utils.ChatNotifyHelper;

/**
 * 应用版本
 */
public class VersionHelper {

	public static String getVersionName() {
		return ChatNotifyHelper.getVersionName(AppUtil.getApplicationContext());
	}
}
