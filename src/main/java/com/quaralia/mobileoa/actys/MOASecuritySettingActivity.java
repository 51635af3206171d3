/*
 * Switches gesture-lock protection on or off, with the switch always reset to
 * PatternManager.isPatternSet. Turning it on with no pattern starts LockPatternActivity to create
 * one (request 1001). Turning it off with a pattern starts a comparison against the stored pattern
 * (1002). onActivityResult saves or clears the pattern, or puts the switch back.
 */
package com.quaralia.mobileoa.actys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.common.PatternManager;
import com.quaralia.frame.core.utils.AlertUtil;

import haibison.android.lockpattern.LockPatternActivity;

public class MOASecuritySettingActivity extends MOABaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	@InjectView(R.id.swLockPattern)
	Switch swLockPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_securitysetting);
		getNbBar().setNBTitle("安全设置");
		swLockPattern.setOnCheckedChangeListener(this);
		// If a pattern exists, this check fires the listener with isChecked true, which does
		// nothing because a pattern is already set.
		swLockPattern.setChecked(PatternManager.isPatternSet());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 请求码: 1001 设置手势密码, 1002 验证手势密码
		if (isChecked) {
			if (!PatternManager.isPatternSet()) {
				Intent intent = LockPatternActivity
						.newIntentToCreatePattern(getActivity());
				startActivityForResult(intent, 1001);
			}
		} else {
			if (PatternManager.isPatternSet()) {
				Intent intent = LockPatternActivity.newIntentToComparePattern(
						getContext(), PatternManager.getPattern().toCharArray());
				startActivityForResult(intent, 1002);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A successful create stores the drawn pattern; a successful comparison clears it,
			// turning the lock off.
			if (requestCode == 1001) {
				PatternManager
						.savePattern(data
								.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
			} else if (requestCode == 1002) {
				AlertUtil.showToast(getContext(), "验证成功");
				swLockPattern.setChecked(false);
				PatternManager.clearPattern();
			}
		} else if (resultCode == LockPatternActivity.RESULT_FAILED) {
			// 手势密码验证失败
			swLockPattern.setChecked(PatternManager.isPatternSet());
			AlertUtil.showToast(getContext(), "手势密码验证失败");
		} else {
			// Any other result, such as a cancel, puts the switch back to match the stored state.
			swLockPattern.setChecked(PatternManager.isPatternSet());
		}
	}
}
