/*
 * Settings screen for the platform address, the messaging type (none, wxx or hx), and the web
 * service type (.NET or Java) with its Java interface address. initView loads these from
 * ConfigManager and MOABaseInfo. connectTest checks the typed address with ConnectTestTask. save
 * writes each choice back under its config key and closes the screen.
 */
package com.quaralia.mobileoa.actys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.quaralia.easeim.EaseImManager;
import com.quaralia.frame.R;
import com.quaralia.frame.net.ConnectTestTask;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.mobileim.storage.EmoticonData;
import com.quaralia.mobileoa.utils.MOABaseInfo;

public class MOASetPlatform extends MOABaseActivity {
	@InjectView(R.id.rb_net)
	RadioButton rbNet;
	@InjectView(R.id.rb_java)
	RadioButton rbJAVA;
	@InjectView(R.id.rb_no)
	RadioButton rbNo;
	@InjectView(R.id.rb_wxx)
	RadioButton rbWxx;
	@InjectView(R.id.rb_hx)
	RadioButton rbHx;
	@InjectView(R.id.tv_java)
	TextView tvJava;
	@InjectView(R.id.etPlatformUrl)
	EditText etPlatformUrl;
	// 设置地址编辑
	@InjectView(R.id.etJavaWS)
	EditText etJavaWS;
	@InjectView(R.id.moa_platformset_deviceid)
	TextView deviceIdTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_platformset);
		getNbBar().setNBTitle("中间平台配置");
		initView();

	}

	private void initView() {

		String platformUrl = ConfigManager
				.getConfigValue("MOA_PLATFORM_ADDRESS");
		// On first use no address is stored, so the default from MOABaseInfo is saved and shown.
		if (TextUtils.isEmpty(platformUrl)) {
			// 将中间平台地址放入设置中(这步骤只在第一次启动中间平台的时候出现)
			ConfigManager.setConfigValue("MOA_PLATFORM_ADDRESS",
					MOABaseInfo.getPlatformURL());
			etPlatformUrl.setText(MOABaseInfo.getPlatformURL());
		} else {
			etPlatformUrl.setText(platformUrl);
		}
		// WXX
		int wxxType = MOABaseInfo.getWxxType();
		// Types 0, 1 and 2 select rbNo, rbWxx and rbHx; any other value leaves none of them
		// checked.
		if (wxxType == 0) {
			rbNo.setChecked(true);
		} else if (wxxType == 1) {
			rbWxx.setChecked(true);
		} else if (wxxType == 2) {
			rbHx.setChecked(true);
		}
		boolean isJava = MOABaseInfo.isJAVAInterface();
		// The Java address is always filled in, but its field and label are only made visible when
		// Java is the current type; onCheckedChanged keeps them in step afterwards.
		etJavaWS.setText(MOABaseInfo.getJavaFrameInterfaceURL());
		if (isJava) {
			rbJAVA.setChecked(true);
			tvJava.setVisibility(View.VISIBLE);
			etJavaWS.setVisibility(View.VISIBLE);
		} else {
			rbNet.setChecked(true);
		}
		deviceIdTv.setText("设备ID:" + ChatNotifyHelper.getDeviceId(this));
	}

	@OnCheckedChanged(R.id.rb_java)
	public void onCheckedChanged(boolean isChecked) {
		if (isChecked) {
			tvJava.setVisibility(View.VISIBLE);
			etJavaWS.setVisibility(View.VISIBLE);
		} else {
			tvJava.setVisibility(View.GONE);
			etJavaWS.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.btn_connecttest)
	public void connectTest() {
		if (TextUtils.isEmpty(etPlatformUrl.getText())) {
			ToastUtils.show(this, "请输入配置地址");
		} else {
			// The typed address is tested untrimmed; only a result equal to the string "Success"
			// counts as a connection.
			ConnectTestTask task = new ConnectTestTask();
			task.url = etPlatformUrl.getText().toString();
			task.callback = new BaseTask.RequestCallback() {
				@Override
				public void refresh(Object result) {
					// 分析测试结果,result返回Sucess或者是失败
					if ("Success".equals(result)) {
						ToastUtils.show(getActivity(), "连接成功");
					} else {
						ToastUtils.show(getContext(), "连接失败");
					}
				}
			};
			task.start();
		}
	}

	@OnClick(R.id.btn_save)
	public void save() {
		if (TextUtils.isEmpty(etPlatformUrl.getText())) {
			ToastUtils.show(getContext(), "请输入配置地址");
		} else {
			// The address is stored trimmed, unlike the value connectTest sends.
			ConfigManager.setConfigValue("MOA_PLATFORM_ADDRESS",
					etPlatformUrl.getText().toString().trim());
			// wxx处理
			if (rbNo.isChecked()) {
				ConfigManager.setConfigValue("MOAConfigKeys_WXX_TYPE", "0");
			} else if (rbWxx.isChecked()) {
				ConfigManager.setConfigValue("MOAConfigKeys_WXX_TYPE", "1");
				// Choosing type 1 starts EmoticonData and type 2 initialises EaseImManager right
				// away, at save time.
				EmoticonData.getInstance().start();
			} else if (rbHx.isChecked()) {
				ConfigManager.setConfigValue("MOAConfigKeys_WXX_TYPE", "2");
				EaseImManager.getInstance().init(this);
			}
			if (rbNet.isChecked()) {
				ConfigManager.setConfigValue("MOAConfigKeys_WebService_TYPE",
						"0");
			} else if (rbJAVA.isChecked()) {
				// The Java interface address is written only when Java is chosen; choosing .NET
				// leaves the previously stored Java address in place.
				ConfigManager.setConfigValue("MOAConfigKeys_WebService_TYPE",
						"1");

				ConfigManager.setConfigValue(
						"MOAConfigKeys_JAVA_Interface_Address",
						etJavaWS.getText().toString().trim());
			}
			finish();
			ToastUtils.show(getContext(), "保存成功");
		}
	}
}
