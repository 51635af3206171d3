package com.quaralia.frame.core.controls.tab;

import android.app.Fragment;

/**
 * One tab of the main tab bar: its title, its icons when not selected and selected, and the
 * fragment it shows.
 */
public class Tab {
	public String title;
	public int iconNormal;
	public int iconSelected;
	public Fragment fragment;

	public Tab(String title, int iconNormal, int iconSelected, Fragment fragment) {
		this.title = title;
		this.iconNormal = iconNormal;
		this.iconSelected = iconSelected;
		this.fragment = fragment;
	}
}
