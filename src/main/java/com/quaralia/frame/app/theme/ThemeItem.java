/*
 * Plain value pair linking a theme id to its background resource name.
 */
package com.quaralia.frame.app.theme;

/**
 * 主题：编号与背景图片资源名
 */
public class ThemeItem {
	public String id;
	public String bgName;

	public ThemeItem(String id, String bgName) {
		this.id = id;
		this.bgName = bgName;
	}
}
