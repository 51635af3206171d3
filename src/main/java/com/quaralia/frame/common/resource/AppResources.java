/*
 * Gives fixed drawables and text for error states, and works out the current skin as the position
 * of the current theme in ThemeManager's list.
 */
package com.quaralia.frame.common.resource;

import com.quaralia.frame.R;
import com.quaralia.frame.app.theme.ThemeItem;
import com.quaralia.frame.app.theme.ThemeManager;

import java.util.List;

/**
 * 框架公用资源：错误状态图标与文字、当前皮肤
 */
public class AppResources {

	public static class SkinConfig {
		/**
		 * 当前主题在主题列表中的位置
		 */
		public int skinIndex;
	}

	public static int getErrorIcon() {
		return R.drawable.frm_status_network_error;
	}

	public static String getErrorMessage() {
		return "网络请求超时";
	}

	public static int getServerErrorIcon() {
		return R.drawable.frm_status_server_error;
	}

	public static SkinConfig getSkinConfig() {
		SkinConfig config = new SkinConfig();
		List<ThemeItem> themes = ThemeManager.getThemeList();
		// With nothing stored, the first theme matches, so skinIndex is 0. An unknown stored id
		// matches nothing and also leaves it at 0.
		for (int i = 0; i < themes.size(); i++) {
			if (ThemeManager.isCurrentTheme(themes.get(i).id)) {
				config.skinIndex = i;
			}
		}
		return config;
	}
}
