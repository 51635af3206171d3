/*
 * Submission goes through a BaseTask. Its execute builds a JSON body from the stored user GUID and
 * the text and returns the service reply. The callback's refresh then hides the loading dialog and
 * passes that reply to JsonResultHandler. Only the thank-you branch is supplied, so failures use
 * the handler's default toasts.
 */
package com.quaralia.frame.actys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.app.BaseActivity;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;

/**
 * Feedback input opened from the settings: a text box and a submit button. Submitting sends the text
 * (Feedback_Add_V6); a success thanks the user and closes the screen, a failure shows the reply's message.
 */
public class FrmInputActivity extends BaseActivity implements View.OnClickListener {

	EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getNbBar().setNBTitle("意见反馈");
		setLayout(R.layout.frame_input);
		etContent = (EditText) findViewById(R.id.frame_input_text);
		findViewById(R.id.frame_input_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Whitespace-only input counts as empty, but the text sent below is not trimmed.
		if (TextUtils.isEmpty(etContent.getText().toString().trim())) {
			ToastUtils.show(this, "请输入反馈内容");
		} else {
			// Captured as final so the anonymous task can use it; reading it here fixes the text
			// at the moment of the tap.
			final String content = etContent.getText().toString();
			showLoading();
			BaseTask task = new BaseTask() {
				@Override
				public Object execute() {
					JsonObject body = new JsonObject();
					body.addProperty("UserGuid", ConfigManager.getConfigValue("MOA_KEY_UserGuid"));
					body.addProperty("Content", content);
					return AvatarUrlBuilder.callService(body, "Feedback_Add_V6");
				}
			};
			task.callback = new BaseTask.RequestCallback() {
				@Override
				public void refresh(Object result) {
					// The dialog is hidden before the reply is judged, so it closes on success and
					// on every failure branch.
					hideLoading();
					new JsonResultHandler(FrmInputActivity.this, (JsonObject) result, new JsonResultHandler.DealCallback() {
						@Override
						public void deal() {
							ToastUtils.show(FrmInputActivity.this, "感谢您的反馈");
							finish();
						}
					}, null, null, null).handle();
				}
			};
			task.start();
		}
	}
}
