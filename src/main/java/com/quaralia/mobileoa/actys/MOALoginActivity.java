/*
 * Start screen that fills in the saved login ID and then either asks LockPatternActivity to
 * compare the stored gesture pattern or goes straight to the saved-login check. A matching pattern
 * leads to the same check; any other result closes the page, with a toast only for RESULT_FAILED.
 * If AvatarUrlBuilder.isSpecifiedUserLogin is true the main page opens and this one finishes.
 * Otherwise the user types an ID and password, and an accepted LoginTask response is stored
 * through UserLoginAction before the main page opens.
 */
package com.quaralia.mobileoa.actys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.common.PatternManager;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.UserLoginAction;
import com.quaralia.mobileoa.mail.LoginTask;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonObject;

import haibison.android.lockpattern.LockPatternActivity;

/**
 * 登录页面（启动页）：设置了手势密码时先验证；已保存账号密码时直接进入主页面（由主页面重新登录），
 * 否则输入账号密码登录
 */
public class MOALoginActivity extends MOABaseActivity {

	@InjectView(R.id.moa_login_loginid)
	EditText etLoginId;
	@InjectView(R.id.moa_login_password)
	EditText etPassword;

	// 请求码: 验证手势密码
	private static final int REQUEST_PATTERN = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_login_layout);
		getNbBar().setNBTitle("用户登录");
		getNbBar().nbBack.setVisibility(View.GONE);
		etLoginId.setText(MOABaseInfo.getUserLoginId());
		if (PatternManager.isPatternSet()) {
			Intent intent = LockPatternActivity.newIntentToComparePattern(
					getContext(), PatternManager.getPattern().toCharArray());
			startActivityForResult(intent, REQUEST_PATTERN);
		} else {
			checkSavedLogin();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PATTERN) {
			if (resultCode == Activity.RESULT_OK) {
				checkSavedLogin();
			} else {
				// Other non-OK codes, such as backing out of the pattern screen, close the page
				// without a toast.
				if (resultCode == LockPatternActivity.RESULT_FAILED) {
					ToastUtils.show(getContext(), "手势密码验证失败");
				}
				finish();
			}
		}
	}

	/**
	 * 已保存登录名和密码时进入主页面
	 */
	private void checkSavedLogin() {
		if (AvatarUrlBuilder.isSpecifiedUserLogin()) {
			openMain();
		}
	}

	/**
	 * Finishing removes the login page from the back stack, so pressing back on the main page does
	 * not return here.
	 */
	private void openMain() {
		startActivity(new Intent(getContext(), MOAMainActivity.class));
		finish();
	}

	@OnClick(R.id.moa_login_platform)
	public void setPlatform() {
		startActivity(new Intent(getContext(), MOASetPlatform.class));
	}

	@OnClick(R.id.moa_login_btn)
	public void login() {
		// Only the ID is trimmed; the password is sent exactly as typed, and both must be
		// non-empty before any request starts.
		final String loginId = etLoginId.getText().toString().trim();
		final String password = etPassword.getText().toString();
		if (TextUtils.isEmpty(loginId)) {
			ToastUtils.show(getContext(), "请输入用户名");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtils.show(getContext(), "请输入密码");
			return;
		}
		showLoading();
		LoginTask task = new LoginTask();
		task.loginId = loginId;
		task.password = password;
		task.callback = new BaseTask.RequestCallback() {

			@Override
			public void refresh(final Object obj) {
				hideLoading();
				new JsonResultHandler(getBaseActivity(), (JsonObject) obj, new JsonResultHandler.DealCallback() {

					@Override
					public void deal() {
						// obj, loginId and password are final so this nested callback can still
						// read them after login has returned.
						UserLoginAction.login(obj, loginId, password);
						openMain();
					}
				}, null, null, null).handle();
			}
		};
		task.start();
	}
}
