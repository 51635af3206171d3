/*
 * Shows a six-week month grid and the schedules of the selected day, all worked out from
 * allSchedules, which ScheduleListTask loads. The selected day is kept as a yyyy-MM-dd string in
 * the month title's tag, and every change to the title's text runs showMonth. showMonth rebuilds
 * the grid cells, their parallel date list and the day list from the tag. A day tap, the month
 * buttons and the date picker all get the tag and text of tvMonth. Returning from the edit page
 * with RESULT_OK reloads the schedules.
 */
package com.quaralia.mobileoa.actys;

import android.app.Activity;
import android.content.Intent;
import android.icu.util.ChineseCalendar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.date.DateUtil;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.ScheduleUtil;
import com.quaralia.mobileoa.adapter.ScheduleCalendarAdapter;
import com.quaralia.mobileoa.adapter.ScheduleListAdapter;
import com.quaralia.mobileoa.mail.ScheduleListTask;
import com.quaralia.mobileoa.model.MOAScheduleCalendarModel;
import com.quaralia.mobileoa.model.MOAScheduleModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 日程：月历和所选日期的日程列表
 */
public class MOAScheduleActivity extends MOABaseActivity implements
		MessageDispatcher.MessageListener {
	@InjectView(R.id.tvMonth)
	TextView tvMonth;
	@InjectView(R.id.gvCalendar)
	GridView gvCalendar;
	@InjectView(R.id.lvSchedule)
	ListView lvSchedule;

	/**
	 * Only one task reports to refresh here, so refresh does not check the ID.
	 */
	private final int ScheduleListTask_ID = 0;
	/**
	 * Used both for editing an existing schedule and for creating a new one, so either result
	 * triggers the same reload.
	 */
	private final int ScheduleEdit_Request = 1;
	/**
	 * Index 0 holds 一, so the number n is chineseNumbers[n - 1].
	 */
	private static final String[] chineseNumbers = { "一", "二", "三", "四", "五",
			"六", "七", "八", "九", "十" };

	/**
	 * Replaced as a whole on each accepted load; showMonth filters it per cell and for the
	 * selected day.
	 */
	private List<MOAScheduleModel> allSchedules = new ArrayList<MOAScheduleModel>();
	/**
	 * The list adapter was built on this instance, so showMonth clears and refills it in place
	 * instead of assigning a new list.
	 */
	private List<MOAScheduleModel> daySchedules = new ArrayList<MOAScheduleModel>();
	/**
	 * Same rule as daySchedules: calendarAdapter holds this instance, so it is only ever cleared
	 * and refilled.
	 */
	private List<MOAScheduleCalendarModel> calendarList = new ArrayList<MOAScheduleCalendarModel>();
	// 月历每格对应的日期 yyyy-MM-dd
	private List<String> calendarDates = new ArrayList<String>();
	private ScheduleCalendarAdapter calendarAdapter;
	private ScheduleListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_schedule_layout);
		getNbBar().setNBTitle("日程");
		getNbBar().nbRightText.setText("新建");
		getNbBar().nbRightText.setVisibility(View.VISIBLE);

		calendarAdapter = new ScheduleCalendarAdapter(this, calendarList);
		gvCalendar.setAdapter(calendarAdapter);
		listAdapter = new ScheduleListAdapter(this, daySchedules);
		lvSchedule.setAdapter(listAdapter);

		// 月份标题的tag是所选日期(yyyy-MM-dd)，切换月份、选择日期时都会重设其文字，此时重绘月历
		tvMonth.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showMonth();
			}
		});
		selectDate(DateUtil.format(new Date(), "yyyy-MM-dd"));
		// showProgress marks the first load, while reloads after editing use showLoading; refresh
		// hides both.
		showProgress();
		loadSchedules();
	}

	private void selectDate(String date) {
		// The tag must be set before the text, because the text change runs showMonth right away
		// and showMonth reads the tag.
		tvMonth.setTag(date);
		tvMonth.setText(DateUtil.format(DateUtil.parse(date, "yyyy-MM-dd"), "yyyy年MM月"));
	}

	@OnClick(R.id.tvPrev)
	void prevMonth() {
		ScheduleUtil.changeMonth(tvMonth, (String) tvMonth.getTag(), false);
	}

	@OnClick(R.id.tvNext)
	void nextMonth() {
		ScheduleUtil.changeMonth(tvMonth, (String) tvMonth.getTag(), true);
	}

	@OnClick(R.id.tvMonth)
	void chooseDate() {
		ScheduleUtil.showDatePicker(this, tvMonth,
				DateUtil.parse((String) tvMonth.getTag(), "yyyy-MM-dd"));
	}

	@OnItemClick(R.id.gvCalendar)
	void onDayClick(int position) {
		// Positions match because showMonth fills calendarDates and calendarList in the same loop.
		selectDate(calendarDates.get(position));
	}

	@OnItemClick(R.id.lvSchedule)
	void onScheduleClick(int position) {
		Intent intent = new Intent(this, MOAScheduleEditActivity.class);
		intent.putExtra("scheduleModel", listAdapter.getModel(position));
		startActivityForResult(intent, ScheduleEdit_Request);
	}

	/**
	 * 新建日程，开始时间为所选日期的当前时刻
	 */
	@Override
	public void onNBRight() {
		Intent intent = new Intent(this, MOAScheduleEditActivity.class);
		// Produces "yyyy-MM-dd HH:mm", made of the selected day from the tag plus the current hour
		// and minute.
		intent.putExtra("date", tvMonth.getTag() + " "
				+ DateUtil.format(new Date(), "HH:mm"));
		startActivityForResult(intent, ScheduleEdit_Request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ScheduleEdit_Request && resultCode == Activity.RESULT_OK) {
			showLoading();
			loadSchedules();
		}
	}

	private void loadSchedules() {
		new ScheduleListTask(ScheduleListTask_ID, this).start();
	}

	/**
	 * 以所选日期所在月1日那一周的周日为起点，显示6周
	 */
	private void showMonth() {
		String selected = (String) tvMonth.getTag();
		String today = DateUtil.format(new Date(), "yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.setTime(DateUtil.parse(selected, "yyyy-MM-dd"));
		int month = cal.get(Calendar.MONTH);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Steps back to the Sunday that starts the first row: if the 1st is a Wednesday
		// (DAY_OF_WEEK 4), it adds SUNDAY 1 minus 4, that is -3 days; if the 1st is a Sunday it
		// adds 0.
		cal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
		ChineseCalendar lunar = new ChineseCalendar();
		calendarList.clear();
		calendarDates.clear();
		// 42 cells are 6 weeks of 7 days, enough for any month: a 31-day month whose 1st is a
		// Saturday reaches into the sixth row.
		for (int i = 0; i < 42; i++) {
			String date = DateUtil.format(cal.getTime(), "yyyy-MM-dd");
			// One ChineseCalendar is reused for all cells and moved to each cell's date before its
			// lunar day is read.
			lunar.setTime(cal.getTime());
			MOAScheduleCalendarModel day = new MOAScheduleCalendarModel();
			day.dayofmonth = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			day.chineseDay = chineseDay(lunar.get(ChineseCalendar.DAY_OF_MONTH));
			// All flags are "1" or "0" strings; a day is marked when at least one schedule falls
			// on it.
			day.hasSchedule = ScheduleUtil.filterSchedulesByDate(allSchedules, date).isEmpty() ? "0" : "1";
			// Leading and trailing days from the neighbouring months get "0", which lets the grid
			// tell them apart.
			day.isShowMonth = cal.get(Calendar.MONTH) == month ? "1" : "0";
			day.isSelected = date.equals(selected) ? "1" : "0";
			day.isToday = date.equals(today) ? "1" : "0";
			calendarList.add(day);
			calendarDates.add(date);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		calendarAdapter.notifyDataSetChanged();
		daySchedules.clear();
		daySchedules.addAll(ScheduleUtil.filterSchedulesByDate(allSchedules, selected));
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * 农历日，如 初一、十五、廿三
	 */
	private static String chineseDay(int day) {
		// Examples: 1 gives 初一, 10 gives 初十, 15 gives 十五, 20 gives 二十, 23 gives 廿三; every value
		// from 30 up gives 三十.
		if (day <= 10) {
			return "初" + chineseNumbers[day - 1];
		} else if (day < 20) {
			return "十" + chineseNumbers[day - 11];
		} else if (day == 20) {
			return "二十";
		} else if (day < 30) {
			return "廿" + chineseNumbers[day - 21];
		}
		return "三十";
	}

	@Override
	public void refresh(int taskId, final Object result) {
		// Both are hidden because either the first-load progress or the reload spinner may be
		// showing.
		hideProgress();
		hideLoading();
		new JsonResultHandler(this, (JsonObject) result,
				new JsonResultHandler.DealCallback() {
					@Override
					public void deal() {
						// Reassigning is fine because no adapter holds allSchedules; showMonth
						// then redraws the markers and the day list from the new data.
						allSchedules = ScheduleUtil.parseScheduleList(result);
						showMonth();
					}
				}, null, null, null).handle();
	}
}
