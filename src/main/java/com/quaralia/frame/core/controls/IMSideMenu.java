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
 * Drop-down list of icons with titles under the anchor, right-aligned to it; a tap closes it and
 * tells the listener the item's index (as IconPopupWindow, laid out as a list).
 */
public class IMSideMenu extends IconPopupWindow {

	public IMSideMenu(Activity activity, View anchor, String[] titles, int[] icons,
			IconClickListener iconClickListener) {
		super(activity, anchor, titles, icons, iconClickListener);
	}

	@Override
	public void show() {
		// The popup is built once and reused on later calls.
		if (pop == null) {
			int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
			LinearLayout list = new LinearLayout(activity);
			list.setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < titles.length; i++) {
				LinearLayout item = new LinearLayout(activity);
				item.setGravity(Gravity.CENTER_VERTICAL);
				// The doubled right padding leaves room after the title.
				item.setPadding(padding, padding, padding * 2, padding);
				ImageView icon = new ImageView(activity);
				icon.setImageResource(icons[i]);
				item.addView(icon);
				TextView title = new TextView(activity);
				title.setText(titles[i]);
				title.setTextColor(activity.getResources().getColor(R.color.frame_text));
				title.setPadding(padding, 0, 0, 0);
				item.addView(title);
				item.setTag(i);
				item.setOnClickListener(this);
				list.addView(item);
			}
			// Measured before showing so that its width is known for the right alignment below.
			list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			// Focusable, so the popup takes key events and the back key closes it.
			pop = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			pop.setOutsideTouchable(true);
			// A background drawable lets the popup close when touched outside.
			pop.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.frame_sheet_item)));
		}
		if (!pop.isShowing()) {
			// The x offset is the anchor width minus the list width, so the right edges line up;
			// an anchor of 100 px and a list of 300 px give -200.
			pop.showAsDropDown(anchor, anchor.getWidth() - pop.getContentView().getMeasuredWidth(), 0);
		}
	}
}
