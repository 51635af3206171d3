package com.quaralia.frame.core.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DensityHelper {

	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
