package com.quaralia.frame.core.log;

import android.util.Log;

/**
 * 日志
 */
public class LogUtil {
	private static final String TAG = "MOA";

	public static void log(String message) {
		Log.i(TAG, message);
	}
}
