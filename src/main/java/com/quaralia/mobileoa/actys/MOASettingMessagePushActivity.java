/*
 * Loads the three push switches from MOAPushSettingsManager.getPushSettings, then saves each later
 * change directly to ConfigManager under the matching key as "1" or "0". One listener serves all
 * three switches and picks the key by checking the changed view against each field.
 */
package com.quaralia.mobileoa.actys;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.mobileoa.action.MOAPushSettingsManager;
import com.quaralia.mobileoa.model.MOASetMessagePushModel;

/**
 * 消息推送设置：新消息通知、声音、振动，按MOAPushSettingsManager的键保存（"1"开启，"0"关闭）
 */
public class MOASettingMessagePushActivity extends MOABaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	@InjectView(R.id.swPushNotify)
	Switch swNotify;
	@InjectView(R.id.swPushSound)
	Switch swSound;
	@InjectView(R.id.swPushVibrate)
	Switch swVibrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_settingmessagepush_layout);
		getNbBar().setNBTitle("消息推送");
		MOASetMessagePushModel pushset = MOAPushSettingsManager.getPushSettings();
		swNotify.setChecked(pushset.isNotifhyEnable());
		swSound.setChecked(pushset.isSoundEnable());
		swVibrate.setChecked(pushset.isVibaEnable());
		// 先显示已保存的状态再监听，避免初始化时重复保存
		swNotify.setOnCheckedChangeListener(this);
		swSound.setOnCheckedChangeListener(this);
		swVibrate.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String key;
		if (buttonView == swNotify) {
			key = MOAPushSettingsManager.KEY_NOTIFY;
		} else if (buttonView == swSound) {
			key = MOAPushSettingsManager.KEY_SOUND;
		} else {
			// Any view other than the first two falls here; only these three switches are
			// registered.
			key = MOAPushSettingsManager.KEY_VIBRATE;
		}
		ConfigManager.setConfigValue(key, isChecked ? "1" : "0");
	}
}
