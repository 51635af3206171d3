/*
 * Lets the user pick a pen width on a seek bar and one of three colors in a radio group, starting
 * from the config keys DJ_Write_Width and DJ_Write_Color. The seek bar holds width minus one, so
 * the width shown and saved is always progress plus one. Tapping the right navigation text writes
 * both values back to config as strings, returns them as the int extras width and color with
 * RESULT_OK, and closes the page.
 */
package com.quaralia.mobileoa.actys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.data.config.ConfigManager;

/**
 * 点聚画笔设置：画笔粗细和颜色，确定后保存并返回 width、color
 */
public class MOADJSettingActivity extends MOABaseActivity implements SeekBar.OnSeekBarChangeListener {

	@InjectView(R.id.tvPenWidth)
	TextView tvPenWidth;
	@InjectView(R.id.sbPenWidth)
	SeekBar sbPenWidth;
	@InjectView(R.id.rgPenColor)
	RadioGroup rgPenColor;

	// 可选颜色，与单选按钮顺序一致
	private final int[] colors = { Color.rgb(0, 0, 0), Color.rgb(255, 0, 0), Color.rgb(0, 0, 255) };
	/**
	 * Index i here pairs with colors[i], so both arrays must keep the same length and order.
	 */
	private final int[] colorIds = { R.id.rbBlack, R.id.rbRed, R.id.rbBlue };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_djsetting_layout);
		getNbBar().setNBTitle("画笔设置");
		getNbBar().nbRightText.setText("确定");
		getNbBar().nbRightText.setVisibility(View.VISIBLE);

		String width = ConfigManager.getConfigValue("DJ_Write_Width");
		String color = ConfigManager.getConfigValue("DJ_Write_Color");
		// 未设置时与待办详情页的默认画笔一致：粗细2，黑色
		int penWidth = width == null || width.equals("") ? 2 : Integer.parseInt(width);
		sbPenWidth.setOnSeekBarChangeListener(this);
		// Progress is zero-based: a stored width of 2 becomes progress 1, which the label shows as
		// 2.
		sbPenWidth.setProgress(penWidth - 1);
		// Called directly so the label is filled even when setProgress leaves the value unchanged
		// and fires no callback, for example when a stored width of 1 keeps progress at 0.
		onProgressChanged(sbPenWidth, penWidth - 1, false);
		// Black is checked first as the fallback. A stored color overrides it only when it equals
		// one of the three color ints written as a decimal string, which is how onNBRight saves
		// it.
		rgPenColor.check(colorIds[0]);
		for (int i = 0; i < colors.length; i++) {
			if (String.valueOf(colors[i]).equals(color))
				rgPenColor.check(colorIds[i]);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		tvPenWidth.setText("画笔粗细：" + (progress + 1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onNBRight() {
		int width = sbPenWidth.getProgress() + 1;
		// Black stays the result if the checked button ID matches none of the three IDs.
		int color = colors[0];
		for (int i = 0; i < colorIds.length; i++) {
			if (rgPenColor.getCheckedRadioButtonId() == colorIds[i])
				color = colors[i];
		}
		// 保存，下次打开待办时使用同样的画笔
		ConfigManager.setConfigValue("DJ_Write_Width", String.valueOf(width));
		ConfigManager.setConfigValue("DJ_Write_Color", String.valueOf(color));
		Intent data = new Intent();
		data.putExtra("width", width);
		data.putExtra("color", color);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
