package com.quaralia.frame.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quaralia.frame.R;
import com.quaralia.frame.core.date.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time picker dialog; on OK the chosen moment is written as "yyyy年MM月dd日 HH:mm" into
 * every target TextView.
 */
public class DateTimePicker {

	public static void show(Context context, final View[] targets, Date initial) {
		Calendar calendar = Calendar.getInstance();
		if (initial != null) {
			calendar.setTime(initial);
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final DatePicker datePicker = new DatePicker(context);
		datePicker.setCalendarViewShown(false);
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		layout.addView(datePicker);
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		layout.addView(timePicker);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);

		new AlertDialog.Builder(context).setView(scroll)
				.setPositiveButton(R.string.frame_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar picked = Calendar.getInstance();
						picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						String text = DateUtil.format(picked.getTime(), "yyyy年MM月dd日 HH:mm");
						for (View target : targets) {
							((TextView) target).setText(text);
						}
					}
				}).setNegativeButton(R.string.frame_cancel, null).show();
	}
}
