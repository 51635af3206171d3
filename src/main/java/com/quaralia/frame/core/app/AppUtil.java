/*
 * Holds the application context set at startup and derives the storage root from it; until
 * setApplicationContext runs, getApplicationContext returns null.
 */
package com.quaralia.frame.core.app;

import android.content.Context;

import java.io.File;

/**
 * 应用级工具：全局 Context 与存储根目录
 */
public class AppUtil {
	private static Context applicationContext;

	/**
	 * 由 FrameApplication 启动时设置
	 */
	public static void setApplicationContext(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	/**
	 * 应用存储根目录（不带结尾的分隔符）
	 */
	public static String getStoragePath() {
		File dir = applicationContext.getExternalFilesDir(null);
		// Null when shared storage is not available, so the internal files directory is used
		// instead.
		if (dir == null) {
			dir = applicationContext.getFilesDir();
		}
		return dir.getPath();
	}
}
