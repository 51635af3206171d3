package com.quaralia.frame.core.controls;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quaralia.frame.R;

/**
 * Shows the frame's search bar (under the nav bar of the given frame root) and hands the keyword
 * to the listener when the search button or the keyboard's search key is pressed; an empty
 * keyword is passed on too, so the screen can leave its search.
 */
public class ViewStateHelper implements View.OnClickListener, TextView.OnEditorActionListener {

	public interface SearchListener {
		void search(String keyword);
	}

	private EditText searchEdit;
	private SearchListener listener;

	public ViewStateHelper(View root, SearchListener listener) {
		this.listener = listener;
		root.findViewById(R.id.frame_search_bar).setVisibility(View.VISIBLE);
		searchEdit = (EditText) root.findViewById(R.id.frame_search_edit);
		searchEdit.setOnEditorActionListener(this);
		root.findViewById(R.id.frame_search_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		listener.search(searchEdit.getText().toString());
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			listener.search(searchEdit.getText().toString());
			return true;
		}
		return false;
	}

	/**
	 * Clears the keyword without searching.
	 */
	public void reset() {
		searchEdit.setText("");
	}
}
