package com.quaralia.frame.core.controls;

/**
 * Told which item of an icon menu (IconPopupWindow, IMSideMenu) was tapped.
 */
public interface IconClickListener {
	/**
	 * The index counts from 0 in the order of the titles.
	 */
	void iconClick(int index);
}
