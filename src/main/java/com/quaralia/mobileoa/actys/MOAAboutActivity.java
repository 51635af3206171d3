/*
 * Shows the about page, titling the bar and filling the version label with "V" plus the version
 * name ChatNotifyHelper returns.
 */
package com.quaralia.mobileoa.actys;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.utils.ChatNotifyHelper;

/**
 * 关于：应用名称和版本
 */
public class MOAAboutActivity extends MOABaseActivity {
	@InjectView(R.id.tvAboutVersion)
	TextView tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_about_layout);
		getNbBar().setNBTitle("关于");
		// A version name of 2.1 is shown as "V2.1".
		tvVersion.setText("V" + ChatNotifyHelper.getVersionName(this));
	}
}
