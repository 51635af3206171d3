/*
 * Stores the application context in AppUtil as soon as the application object is created.
 */
package com.quaralia.frame.core.app;

import android.app.Application;

/**
 * 应用入口：记下全局 Context，供 AppUtil.getApplicationContext() 使用
 */
public class FrameApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppUtil.setApplicationContext(this);
	}
}
