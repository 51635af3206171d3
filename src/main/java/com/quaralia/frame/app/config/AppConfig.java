/*
 * Lazily builds one shared instance: the file chooser starts at the external storage root with an
 * empty filter. Both public fields can be changed by any caller.
 */
package com.quaralia.frame.app.config;

import android.os.Environment;

/**
 * 应用配置：文件选择器的起始目录与文件过滤（空为不过滤）
 */
public class AppConfig {
	private static AppConfig instance;

	public String fileChooserRoot;
	public String fileChooserFilter;

	private AppConfig() {
		fileChooserRoot = Environment.getExternalStorageDirectory().getPath();
		fileChooserFilter = "";
	}

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}
}
