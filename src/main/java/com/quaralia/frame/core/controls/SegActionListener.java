package com.quaralia.frame.core.controls;

/**
 * Told which segment of an ActionBarSeg is selected.
 */
public interface SegActionListener {
	void segAction(int index);
}
