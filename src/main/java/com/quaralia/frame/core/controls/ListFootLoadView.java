/*
 * A horizontal, centred row holding a small spinner followed by a hint-coloured loading text,
 * padded on all sides.
 */
package com.quaralia.frame.core.controls;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaralia.frame.R;

/**
 * List footer shown while the next page loads.
 */
public class ListFootLoadView extends LinearLayout {

	public ListFootLoadView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Ten dp in pixels, truncated; at density 1.5 this is 15 px.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		TextView text = new TextView(context);
		text.setText(R.string.frame_loading_more);
		text.setTextColor(getResources().getColor(R.color.frame_text_hint));
		// Left padding only, to set the text apart from the spinner.
		text.setPadding(padding, 0, 0, 0);
		addView(text);
	}
}
