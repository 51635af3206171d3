package com.quaralia.frame.core.controls;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaralia.frame.R;

/**
 * Full-width grid of icons with titles, dropped below the anchor's bar; a tap closes it and tells
 * the listener the item's index. setColumnCount sets the items per row (before the first show).
 */
public class IconPopupWindow implements View.OnClickListener {
	Activity activity;
	View anchor;
	String[] titles;
	int[] icons;
	IconClickListener iconClickListener;
	/**
	 * Items per row. It is read only when the popup is first built.
	 */
	int columnCount = 4;
	PopupWindow pop;

	public IconPopupWindow(Activity activity, View anchor, String[] titles, int[] icons,
			IconClickListener iconClickListener) {
		this.activity = activity;
		this.anchor = anchor;
		this.titles = titles;
		this.icons = icons;
		this.iconClickListener = iconClickListener;
	}

	/**
	 * Has no effect after the first show. It must be above 0, because it is used as a divisor.
	 */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	@Override
	public void onClick(View v) {
		// The popup closes before the listener runs.
		pop.dismiss();
		iconClickListener.iconClick((Integer) v.getTag());
	}

	public void show() {
		// The popup is built once and reused on later calls.
		if (pop == null) {
			int padding = (int) (10 * activity.getResources().getDisplayMetrics().density);
			LinearLayout grid = new LinearLayout(activity);
			grid.setOrientation(LinearLayout.VERTICAL);
			grid.setPadding(0, padding, 0, padding);
			LinearLayout row = null;
			// icons needs an entry for each title. Extra icons are ignored.
			for (int i = 0; i < titles.length; i++) {
				// A new row starts every columnCount items; 6 items at 4 columns give rows of 4
				// and 2.
				if (i % columnCount == 0) {
					row = new LinearLayout(activity);
					grid.addView(row);
				}
				LinearLayout cell = new LinearLayout(activity);
				cell.setOrientation(LinearLayout.VERTICAL);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, padding, 0, padding);
				ImageView icon = new ImageView(activity);
				icon.setImageResource(icons[i]);
				cell.addView(icon);
				TextView title = new TextView(activity);
				title.setText(titles[i]);
				title.setTextColor(activity.getResources().getColor(R.color.frame_text));
				cell.addView(title);
				cell.setTag(i);
				cell.setOnClickListener(this);
				// Zero width with weight 1 splits each row evenly among its cells.
				row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			// The last row keeps the column width of the full rows.
			for (int i = titles.length; i % columnCount != 0; i++) {
				// 6 items at 4 columns add two empty fillers. No titles adds none.
				row.addView(new View(activity), new LinearLayout.LayoutParams(0, 0, 1));
			}
			pop = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			pop.setOutsideTouchable(true);
			// A background drawable lets the popup close when touched outside.
			pop.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.frame_sheet_item)));
		}
		if (!pop.isShowing()) {
			int[] location = new int[2];
			anchor.getLocationInWindow(location);
			// x is 0 for full width, and y is the anchor's top in the window plus its height, so
			// the grid starts right under the anchor.
			pop.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, location[1] + anchor.getHeight());
		}
	}
}
