/*
 * Builds a bottom-anchored menu dialog from a list of titles each time it is shown. addItems
 * collects titles, show() lays them out as full-width buttons with the cancel button under them
 * and then opens the window. onClick, shared by every button, closes the dialog and reports the
 * tapped item's index. The cancel title defaults to a string resource and can be replaced before
 * show().
 */
package com.quaralia.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quaralia.frame.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu sliding up from the bottom of the screen: one button per item, then a cancel button. A tap
 * on an item closes the sheet and tells the listener the item's index; cancel only closes it.
 */
public class ActionSheet extends Dialog implements View.OnClickListener {

	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	/**
	 * Titles in the order added; a title's position here is the index passed to the listener.
	 */
	private List<String> items = new ArrayList<String>();
	private String cancelTitle;
	private OnItemClickListener itemClickListener;
	/**
	 * Set by each show(); onClick compares against it to tell the cancel button from the items.
	 */
	private Button cancelButton;

	public ActionSheet(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		cancelTitle = context.getString(R.string.frame_cancel);
	}

	public void setCancelButtonTitle(String title) {
		cancelTitle = title;
	}

	public void addItems(String... titles) {
		for (String title : titles) {
			items.add(title);
		}
	}

	public void setItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setCancelableOnTouchOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
	}

	@Override
	public void show() {
		Context context = getContext();
		// Eight density-independent pixels, truncated: at density 2.75 this gives 22 px.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		// The layout is rebuilt on every call, so items added between two show() calls appear on
		// the next one.
		for (int i = 0; i < items.size(); i++) {
			Button item = createButton(items.get(i));
			// The tag holds the item's position and is read back in onClick.
			item.setTag(i);
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A one-pixel gap separates the items.
			itemParams.topMargin = i == 0 ? 0 : 1;
			layout.addView(item, itemParams);
		}
		cancelButton = createButton(cancelTitle);
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The cancel button sits one padding further down, set apart from the items.
		cancelParams.topMargin = padding;
		layout.addView(cancelButton, cancelParams);
		setContentView(layout);

		Window window = getWindow();
		// With a transparent window background only the buttons' own colour is drawn, so the gaps
		// and padding show through.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		super.show();
	}

	private Button createButton(String text) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setTextColor(getContext().getResources().getColor(R.color.frame_text));
		button.setBackgroundColor(getContext().getResources().getColor(R.color.frame_sheet_item));
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public void onClick(View v) {
		// The dialog closes first for every button; only item buttons then notify the listener,
		// with the position taken from the tag.
		dismiss();
		if (v != cancelButton) {
			itemClickListener.onItemClick((Integer) v.getTag());
		}
	}
}
