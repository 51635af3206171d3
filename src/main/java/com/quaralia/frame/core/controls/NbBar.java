package com.quaralia.frame.core.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.app.theme.ThemeItem;
import com.quaralia.frame.app.theme.ThemeManager;
import com.quaralia.frame.core.res.ResManager;

/**
 * The navigation bar the frame draws above every screen: a back button, a title or a custom
 * view (such as ActionBarSeg) in the middle, and a right button or right text.
 */
public class NbBar implements View.OnClickListener {

	/**
	 * The screen that owns the bar: back calls onNBBack, the right button and text call onNBRight.
	 */
	public interface NbBarListener {
		void onNBBack();

		void onNBRight();
	}

	public View root;
	public ImageButton nbBack;
	public ImageButton nbRight;
	public TextView nbRightText;
	public TextView nbTitle;
	public ViewGroup nbCustomLayout;

	private NbBarListener listener;

	public NbBar(View root, NbBarListener listener) {
		this.root = root;
		this.listener = listener;
		nbBack = (ImageButton) root.findViewById(R.id.frame_nb_back);
		nbRight = (ImageButton) root.findViewById(R.id.frame_nb_right);
		nbRightText = (TextView) root.findViewById(R.id.frame_nb_right_text);
		nbTitle = (TextView) root.findViewById(R.id.frame_nb_title);
		nbCustomLayout = (ViewGroup) root.findViewById(R.id.frame_nb_custom);
		nbBack.setOnClickListener(this);
		nbRight.setOnClickListener(this);
		nbRightText.setOnClickListener(this);
		initTheme();
	}

	@Override
	public void onClick(View v) {
		if (v == nbBack) {
			listener.onNBBack();
		} else {
			listener.onNBRight();
		}
	}

	/**
	 * Shows the title in place of the custom view.
	 */
	public void setNBTitle(String title) {
		nbTitle.setText(title);
		nbTitle.setVisibility(View.VISIBLE);
		nbCustomLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the view in place of the title.
	 */
	public void addNBCustomView(View view) {
		nbCustomLayout.addView(view);
		nbCustomLayout.setVisibility(View.VISIBLE);
		nbTitle.setVisibility(View.GONE);
	}

	public View getNBCustomView() {
		return nbCustomLayout.getChildCount() == 0 ? null : nbCustomLayout.getChildAt(0);
	}

	public void hide() {
		root.setVisibility(View.GONE);
	}

	/**
	 * Paints the bar with the background of the current theme; without one the default colour
	 * stays.
	 */
	public void initTheme() {
		for (ThemeItem item : ThemeManager.getThemeList()) {
			if (ThemeManager.isCurrentTheme(item.id)) {
				int bg = ResManager.getDrawableId(item.bgName);
				if (bg != 0) {
					root.setBackgroundResource(bg);
				}
			}
		}
	}
}
