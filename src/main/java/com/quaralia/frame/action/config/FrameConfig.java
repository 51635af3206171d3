/*
 * Lazily builds one shared instance holding the external storage root and an attach folder under
 * AppUtil's storage path. It needs AppUtil's context set before the first getInstance call.
 */
package com.quaralia.frame.action.config;

import android.os.Environment;

import com.quaralia.frame.core.app.AppUtil;

/**
 * 框架路径配置：文件选择的起始目录与附件目录
 */
public class FrameConfig {
	private static FrameConfig instance;

	public String rootPath;
	public String attachPath;

	private FrameConfig() {
		rootPath = Environment.getExternalStorageDirectory().getPath();
		attachPath = AppUtil.getStoragePath() + "/attach";
	}

	public static synchronized FrameConfig getInstance() {
		if (instance == null) {
			instance = new FrameConfig();
		}
		return instance;
	}
}
