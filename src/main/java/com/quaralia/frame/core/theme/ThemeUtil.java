package com.quaralia.frame.core.theme;

import com.quaralia.frame.app.theme.ThemeManager;
import com.quaralia.frame.core.res.ResManager;

/**
 * 主题资源
 */
public class ThemeUtil {

	/**
	 * 第 skinIndex 个主题的背景图片资源 id
	 */
	public static int getThemeBackground(int skinIndex) {
		return ResManager.getDrawableId(ThemeManager.getThemeList().get(skinIndex).bgName);
	}
}
