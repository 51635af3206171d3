/*
 * Offers a fixed list of three themes and stores the chosen id in the config; with nothing stored,
 * the first theme, id "0", counts as current.
 */
package com.quaralia.frame.app.theme;

import android.text.TextUtils;

import com.quaralia.frame.core.data.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题列表与当前主题（保存在配置中，未选择时为第一个主题）
 */
public class ThemeManager {
	private static final String KEY_THEME = "MOAConfigKeys_ThemeId";

	public static List<ThemeItem> getThemeList() {
		List<ThemeItem> list = new ArrayList<ThemeItem>();
		list.add(new ThemeItem("0", "frm_theme_bg_0"));
		list.add(new ThemeItem("1", "frm_theme_bg_1"));
		list.add(new ThemeItem("2", "frm_theme_bg_2"));
		return list;
	}

	public static void setCurrentTheme(String id) {
		ConfigManager.setConfigValue(KEY_THEME, id);
	}

	public static boolean isCurrentTheme(String id) {
		String current = ConfigManager.getConfigValue(KEY_THEME);
		if (TextUtils.isEmpty(current)) {
			current = getThemeList().get(0).id;
		}
		// An id outside the list can be stored; then every listed theme tests false.
		return current.equals(id);
	}
}
