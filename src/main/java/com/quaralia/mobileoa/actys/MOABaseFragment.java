package com.quaralia.mobileoa.actys;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quaralia.frame.R;
import com.quaralia.frame.core.controls.NbBar;

/**
 * Base of the tab fragments: the same frame as the activities (nav bar over a content area).
 * The view exists after onCreateView, so subclasses call setLayout from onActivityCreated.
 */
public class MOABaseFragment extends Fragment implements NbBar.NbBarListener {

	private View rootView;
	private NbBar nbBar;
	private ViewGroup contentLayout;
	private View progressView;
	private View statusView;
	private ProgressDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here; the fragment manager adds it to the container itself.
		rootView = inflater.inflate(R.layout.frame_base, container, false);
		nbBar = new NbBar(rootView.findViewById(R.id.frame_nb), this);
		contentLayout = (ViewGroup) rootView.findViewById(R.id.frame_content);
		progressView = rootView.findViewById(R.id.frame_progress);
		statusView = rootView.findViewById(R.id.frame_status);
		return rootView;
	}

	/**
	 * Only valid after onCreateView, because contentLayout and rootView are created there. Each
	 * call appends another copy of the layout. Injection runs against rootView, so nav bar and
	 * content views both resolve.
	 */
	public void setLayout(int layoutResId) {
		LayoutInflater.from(getActivity()).inflate(layoutResId, contentLayout, true);
		ButterKnife.inject(this, rootView);
	}

	/**
	 * Works only after onCreateView; before that rootView is null.
	 */
	public View findViewById(int id) {
		return rootView.findViewById(id);
	}

	public NbBar getNbBar() {
		return nbBar;
	}

	/**
	 * Returns the host activity, so it is null while the fragment is not attached.
	 */
	@Override
	public Context getContext() {
		return getActivity();
	}

	public void showLoading() {
		// One dialog is created on first use and reused. Repeated calls while it is showing do
		// nothing.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(getActivity());
			loadingDialog.setMessage(getString(R.string.frame_loading));
			loadingDialog.setCanceledOnTouchOutside(false);
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void showProgress() {
		// Status and progress are never visible together.
		statusView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the progress view and the status view, showing the content again.
	 */
	public void hideProgress() {
		progressView.setVisibility(View.GONE);
		statusView.setVisibility(View.GONE);
	}

	/**
	 * Replaces the content with an icon and a message, e.g. an empty list or a failed request.
	 */
	public void showStatus(int iconRes, String text) {
		progressView.setVisibility(View.GONE);
		((ImageView) statusView.findViewById(R.id.frame_status_icon)).setImageResource(iconRes);
		((TextView) statusView.findViewById(R.id.frame_status_text)).setText(text);
		statusView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNBBack() {
		getActivity().finish();
	}

	@Override
	public void onNBRight() {
		// Fragments with a right button override this.
	}

	/**
	 * Called when the fragment's tab becomes visible.
	 */
	public void onVisible() {
		// Fragments that refresh on showing override this.
	}
}
