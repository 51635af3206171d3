/*
 * Initialises the shared image loader with its default configuration, built from the application
 * context; the isInited check makes repeated calls do nothing.
 */
package com.quaralia.frame.action;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quaralia.frame.core.app.AppUtil;

/**
 * 登录后的框架初始化：图片加载器
 */
public class AppInitializer {

	public static void init() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(AppUtil.getApplicationContext()));
		}
	}
}
