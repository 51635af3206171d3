package com.quaralia.frame.actys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.quaralia.frame.R;
import com.quaralia.frame.core.app.BaseActivity;
import com.quaralia.frame.core.controls.ToastUtils;

/**
 * Feedback input opened from the settings: a text box and a submit button. There is no feedback
 * request, so submitting thanks the user and closes the screen.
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
		if (TextUtils.isEmpty(etContent.getText().toString().trim())) {
			ToastUtils.show(this, "请输入反馈内容");
		} else {
			ToastUtils.show(this, "感谢您的反馈");
			finish();
		}
	}
}
