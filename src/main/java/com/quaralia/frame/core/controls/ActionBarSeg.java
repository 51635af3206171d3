package com.quaralia.frame.core.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaralia.frame.R;

/**
 * Segment switch shown in the nav bar, one tab per title. Selecting a tab (by tap or select) tells
 * the listener; build() selects the initial tab, so the screen loads its first tab from segAction.
 */
public class ActionBarSeg extends LinearLayout implements View.OnClickListener {

	private SegActionListener listener;
	private String[] titles;
	private int bgRes;
	private int selectedIndex;

	public ActionBarSeg(Context context, SegActionListener listener, String[] titles, int bgRes,
			int selectedIndex) {
		super(context);
		this.listener = listener;
		this.titles = titles;
		this.bgRes = bgRes;
		this.selectedIndex = selectedIndex;
		setOrientation(HORIZONTAL);
	}

	/**
	 * Can be called again: the old tabs are removed first and segAction fires once more.
	 */
	public ActionBarSeg build() {
		removeAllViews();
		// 12 dp horizontally and a third of that vertically; at density 2.0 this is 24 px and 8
		// px.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		int nbText = getResources().getColor(R.color.frame_nb_text);
		int nbBg = getResources().getColor(R.color.frame_nb_bg);
		// Selected tab: nav colour text on the tab's selected background; others: nav text colour.
		ColorStateList textColors = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_selected }, new int[0] },
				new int[] { nbBg, nbText });
		for (int i = 0; i < titles.length; i++) {
			TextView tab = new TextView(getContext());
			tab.setText(titles[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding / 3, padding, padding / 3);
			tab.setTextColor(textColors);
			tab.setBackgroundResource(bgRes);
			// The tag carries the index back to onClick.
			tab.setTag(i);
			tab.setOnClickListener(this);
			addView(tab);
		}
		select(selectedIndex);
		return this;
	}

	@Override
	public void onClick(View v) {
		select((Integer) v.getTag());
	}

	/**
	 * Tapping the tab that is already selected still calls segAction. An index out of range
	 * unselects every tab but still notifies the listener.
	 */
	public void select(int index) {
		selectedIndex = index;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
		listener.segAction(index);
	}
}
