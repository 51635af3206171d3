package com.quaralia.frame.core.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.quaralia.frame.R;
import com.quaralia.frame.core.controls.NbBar;

/**
 * Base of every screen: builds the frame (nav bar over a content area) in onCreate, so getNbBar()
 * works right after super.onCreate; setLayout fills the content area and injects the views.
 */
public class BaseActivity extends Activity implements NbBar.NbBarListener {

	private View rootView;
	private NbBar nbBar;
	private ViewGroup contentLayout;
	private View progressView;
	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frame is built here, so subclasses must call super.onCreate before using getNbBar or
		// setLayout.
		rootView = LayoutInflater.from(this).inflate(R.layout.frame_base, null);
		setContentView(rootView);
		nbBar = new NbBar(rootView.findViewById(R.id.frame_nb), this);
		contentLayout = (ViewGroup) rootView.findViewById(R.id.frame_content);
		progressView = rootView.findViewById(R.id.frame_progress);
	}

	public void setLayout(int layoutResId) {
		// Attaches to the content area. A second call adds another layout after the first.
		LayoutInflater.from(this).inflate(layoutResId, contentLayout, true);
		// Injection runs after inflation so that the annotated views can be found.
		ButterKnife.inject(this);
	}

	public NbBar getNbBar() {
		return nbBar;
	}

	/**
	 * Re-applies the current theme to the nav bar.
	 */
	protected void initNB() {
		nbBar.initTheme();
	}

	public Activity getActivity() {
		return this;
	}

	public Context getContext() {
		return this;
	}

	public BaseActivity getBaseActivity() {
		return this;
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * Modal loading dialog over the whole screen.
	 */
	public void showLoading() {
		// One dialog is reused. Calling again while it is showing does nothing.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.frame_loading));
			// Outside touches do not close it. The back key still can, since cancelable keeps its
			// default.
			loadingDialog.setCanceledOnTouchOutside(false);
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * Does nothing if the dialog was never shown or is already hidden.
	 */
	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Progress view covering the content area, under the nav bar.
	 */
	public void showProgress() {
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		progressView.setVisibility(View.GONE);
	}

	@Override
	public void onNBBack() {
		// By default the back action closes the screen.
		finish();
	}

	@Override
	public void onNBRight() {
		// Screens with a right button override this.
	}
}
