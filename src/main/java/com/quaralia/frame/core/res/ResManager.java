package com.quaralia.frame.core.res;

import android.content.Context;

import com.quaralia.frame.core.app.AppUtil;

/**
 * 按名称查找资源
 */
public class ResManager {

	/**
	 * 图片资源 id，找不到时返回 0
	 */
	public static int getDrawableId(String name) {
		Context context = AppUtil.getApplicationContext();
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
