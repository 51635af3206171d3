package com.quaralia.frame.actys.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.app.BaseActivity;

/**
 * Search screen opened by commonSearch: the search button (or the keyboard's search key) closes
 * it and hands the keyword to searchResult; leaving it by the back button calls searchCancel.
 */
public class EpointCommonSearchActivity extends BaseActivity implements View.OnClickListener,
		TextView.OnEditorActionListener {

	public interface EpointCommonSearchListener {
		void searchResult(String key);

		void searchCancel();
	}

	// The listener cannot travel in the intent, so it is handed over here.
	private static EpointCommonSearchListener searchListener;

	EditText etKey;

	/**
	 * The listener is held statically, so a second commonSearch replaces the first one. It must be
	 * set before the screen runs.
	 */
	public static void commonSearch(Activity activity, String hint, EpointCommonSearchListener listener) {
		searchListener = listener;
		Intent intent = new Intent(activity, EpointCommonSearchActivity.class);
		intent.putExtra("hint", hint);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getNbBar().setNBTitle("搜索");
		setLayout(R.layout.frame_common_search);
		etKey = (EditText) findViewById(R.id.frame_common_search_edit);
		etKey.setHint(getIntent().getStringExtra("hint"));
		etKey.setOnEditorActionListener(this);
		findViewById(R.id.frame_common_search_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		submit();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Other editor actions return false and are left to the default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			submit();
			return true;
		}
		return false;
	}

	private void submit() {
		// The screen finishes before the callback, so the listener runs while this screen is
		// closing. An empty keyword is passed as is.
		finish();
		searchListener.searchResult(etKey.getText().toString());
	}

	@Override
	public void onNBBack() {
		// The listener is told before the screen finishes.
		searchListener.searchCancel();
		super.onNBBack();
	}

	@Override
	public void onBackPressed() {
		// The hardware back key takes the same path as the nav bar back, so searchCancel fires for
		// both.
		onNBBack();
	}
}
