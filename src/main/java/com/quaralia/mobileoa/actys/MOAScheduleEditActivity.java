/*
 * Creates or edits one schedule entry held in scheduleModel, which initData fills from the
 * "scheduleModel" intent extra or from defaults. Dates are kept in the model as "yyyy-MM-dd HH:mm"
 * but shown in the labels as "yyyy年MM月dd日 HH:mm". The reminder toggle and the importance taps
 * write into the model at once. The text fields are copied into it only when onNBRight's checks
 * pass, after which ScheduleSaveTask runs. refresh then hands the JSON result to
 * JsonResultHandler, and on success the activity returns RESULT_OK and closes.
 */
package com.quaralia.mobileoa.actys;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.date.DateUtil;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.utils.DateTimePicker;
import com.quaralia.mobileoa.action.ScheduleUtil;
import com.quaralia.mobileoa.mail.ScheduleSaveTask;
import com.quaralia.mobileoa.model.MOAScheduleModel;
import com.google.gson.JsonObject;
import com.zcw.togglebutton.ToggleButton;

import java.util.Calendar;
import java.util.Date;

public class MOAScheduleEditActivity extends MOABaseActivity implements
		View.OnClickListener, MessageDispatcher.MessageListener {
	@InjectView(R.id.etSubject)
	EditText etSubject;
	@InjectView(R.id.etLocation)
	EditText etLocation;
	@InjectView(R.id.tvStartTime)
	TextView tvStartTime;
	@InjectView(R.id.tvEndTime)
	TextView tvEndTime;
	@InjectView(R.id.etContent)
	EditText etContent;
	@InjectView(R.id.tvImportance_high)
	TextView tvImportance_high;
	@InjectView(R.id.tvImportance_low)
	TextView tvImportance_low;
	@InjectView(R.id.tvImportance_middle)
	TextView tvImportance_middle;
	@InjectView(R.id.tbNotice)
	ToggleButton tbNotice;
	@InjectView(R.id.tvNoticeTime)
	TextView tvNoticeTime;
	@InjectView(R.id.ivLine1)
	ImageView ivLine1;
	@InjectView(R.id.tvNoticeText)
	TextView tvNoticeText;
	@InjectView(R.id.tvNoticeMobileText)
	TextView tvNoticeMobileText;
	@InjectView(R.id.ivLine2)
	ImageView ivLine2;
	@InjectView(R.id.etNoticeMobile)
	EditText etNoticeMobile;

	/**
	 * The one model this screen edits; initData assigns it in both branches, so it is non-null
	 * once onCreate finishes.
	 */
	private MOAScheduleModel scheduleModel;
	/**
	 * Id given to ScheduleSaveTask; refresh matches it to recognise the save result.
	 */
	private final int ScheduleAddTask_ID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_schedule_edit_layout);
		initViews();
		initData();
	}

	private void initViews() {
		getNbBar().nbRightText.setText("保存");
		getNbBar().nbRightText.setVisibility(View.VISIBLE);

		// Keeps IFNotice ("1" on, "0" off) in step with the switch and shows or hides the six
		// reminder widgets; onNBRight reads IFNotice to decide whether the mobile number and
		// reminder time must be checked.
		tbNotice.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

			@Override
			public void onToggle(boolean on) {
				if (on) {
					scheduleModel.IFNotice = "1";
					tvNoticeTime.setVisibility(View.VISIBLE);
					ivLine1.setVisibility(View.VISIBLE);
					tvNoticeText.setVisibility(View.VISIBLE);
					tvNoticeMobileText.setVisibility(View.VISIBLE);
					ivLine2.setVisibility(View.VISIBLE);
					etNoticeMobile.setVisibility(View.VISIBLE);
				} else {
					scheduleModel.IFNotice = "0";
					tvNoticeTime.setVisibility(View.GONE);
					ivLine1.setVisibility(View.GONE);
					tvNoticeText.setVisibility(View.GONE);
					tvNoticeMobileText.setVisibility(View.GONE);
					ivLine2.setVisibility(View.GONE);
					etNoticeMobile.setVisibility(View.GONE);
				}
			}
		});

		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);

		tvImportance_low.setOnClickListener(this);
		tvImportance_middle.setOnClickListener(this);
		tvImportance_high.setOnClickListener(this);
		tvNoticeTime.setOnClickListener(this);
	}

	private void initData() {
		scheduleModel = (MOAScheduleModel) getIntent().getSerializableExtra(
				"scheduleModel");
		if (scheduleModel != null) {
			etSubject.setText(scheduleModel.Subject);
			etLocation.setText(scheduleModel.Location);
			// Turns the stored "yyyy-MM-dd HH:mm" form into the label form: the first "-" becomes
			// 年, the next "-" becomes 月, and the first space becomes "日 ", giving "yyyy年MM月dd日
			// HH:mm", the pattern onClick parses back.
			tvStartTime.setText(scheduleModel.FromDateTime
					.replaceFirst("-", "年").replaceFirst("-", "月")
					.replaceFirst(" ", "日 "));
			tvEndTime.setText(scheduleModel.ToDateTime.replaceFirst("-", "年")
					.replaceFirst("-", "月").replaceFirst(" ", "日 "));
			etContent.setText(scheduleModel.ActivityDescription);
			// With the reminder on, the stored SendTime and TXMobile are shown as they are;
			// otherwise empty values are prefilled (send time = start time, number = contact phone
			// of the configured user) so switching the reminder on later shows usable defaults.
			if ("1".equals(scheduleModel.IFNotice)) {
				tbNotice.setToggleOn();
				tvNoticeTime.setVisibility(View.VISIBLE);
				ivLine1.setVisibility(View.VISIBLE);
				tvNoticeText.setVisibility(View.VISIBLE);
				tvNoticeMobileText.setVisibility(View.VISIBLE);
				ivLine2.setVisibility(View.VISIBLE);
				etNoticeMobile.setVisibility(View.VISIBLE);
			} else {
				if (TextUtils.isEmpty(scheduleModel.SendTime))
					scheduleModel.SendTime = scheduleModel.FromDateTime;
				if (TextUtils.isEmpty(scheduleModel.TXMobile)) {
					scheduleModel.TXMobile = ScheduleUtil
							.getContactPhone(ConfigManager
									.getConfigValue("MOA_KEY_UserGuid"));

				}
			}
			// The number is normalised in both branches before it is shown.
			scheduleModel.TXMobile = ScheduleUtil
					.normalizeDelimiters(scheduleModel.TXMobile);
			tvNoticeTime.setText(scheduleModel.SendTime.replaceFirst("-", "年")
					.replaceFirst("-", "月").replaceFirst(" ", "日 "));
			etNoticeMobile.setText(scheduleModel.TXMobile);

			updateImportanceBg();
		} else {
			// 新建的会议为普通会议
			scheduleModel = new MOAScheduleModel();
			// New entries start as importance "1", which updateImportanceBg shows as the low
			// (green) option, with the reminder off.
			scheduleModel.Importance = "1";
			scheduleModel.IFNotice = "0";
			scheduleModel.TXMobile = ScheduleUtil
					.getContactPhone(ConfigManager
							.getConfigValue("MOA_KEY_UserGuid"));
			scheduleModel.TXMobile = ScheduleUtil
					.normalizeDelimiters(scheduleModel.TXMobile);

			// A non-empty "date" extra must be in "yyyy-MM-dd HH:mm"; otherwise the current time
			// is used. The end is one hour after the start, and Calendar.add carries past
			// midnight, so a 23:30 start gives a 00:30 end on the next day.
			String date = getIntent().getStringExtra("date");
			Calendar calendar = Calendar.getInstance();
			if (TextUtils.isEmpty(date))
				calendar.setTime(new Date());
			else
				calendar.setTime(DateUtil.parse(date, "yyyy-MM-dd HH:mm"));
			scheduleModel.FromDateTime = DateUtil.format(calendar.getTime(),
					"yyyy-MM-dd HH:mm");
			// The reminder time defaults to the start time.
			scheduleModel.SendTime = scheduleModel.FromDateTime;
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			scheduleModel.ToDateTime = DateUtil.format(calendar.getTime(),
					"yyyy-MM-dd HH:mm");
			tvStartTime
					.setText(scheduleModel.FromDateTime
							.replaceFirst("-", "年").replaceFirst("-", "月")
							.replaceFirst(" ", "日 "));
			tvEndTime.setText(scheduleModel.ToDateTime.replaceFirst("-", "年")
					.replaceFirst("-", "月").replaceFirst(" ", "日 "));
			tvNoticeTime.setText(scheduleModel.SendTime.replaceFirst("-", "年")
					.replaceFirst("-", "月").replaceFirst(" ", "日 "));
			etNoticeMobile.setText(scheduleModel.TXMobile);
		}
	}

	/**
	 * Maps the importance code to backgrounds: "1" lights low green, "0" lights middle blue, "2"
	 * lights high red, and the other two go grey; any other code leaves the backgrounds as they
	 * were.
	 */
	private void updateImportanceBg() {
		if ("1".equals(scheduleModel.Importance)) {
			tvImportance_low
					.setBackgroundResource(R.drawable.moa_schedule_green);
			tvImportance_middle
					.setBackgroundResource(R.drawable.moa_schedule_grey);
			tvImportance_high
					.setBackgroundResource(R.drawable.moa_schedule_grey);
		} else if ("0".equals(scheduleModel.Importance)) {
			tvImportance_low
					.setBackgroundResource(R.drawable.moa_schedule_grey);
			tvImportance_middle
					.setBackgroundResource(R.drawable.moa_schedule_blue);
			tvImportance_high
					.setBackgroundResource(R.drawable.moa_schedule_grey);
		} else if ("2".equals(scheduleModel.Importance)) {
			tvImportance_low
					.setBackgroundResource(R.drawable.moa_schedule_grey);
			tvImportance_middle
					.setBackgroundResource(R.drawable.moa_schedule_grey);
			tvImportance_high
					.setBackgroundResource(R.drawable.moa_schedule_red);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvStartTime:
			// The label text must still be in the "yyyy年MM月dd日 HH:mm" form for this parse; the
			// start-time picker is given the reminder-time label as well as the start label.
			Date fromDateTime = DateUtil.parse(tvStartTime.getText()
					.toString(), "yyyy年MM月dd日 HH:mm");
			DateTimePicker.show(getContext(), new View[] { tvStartTime,
					tvNoticeTime }, fromDateTime);
			break;
		case R.id.tvEndTime:
			Date toDateTime = DateUtil.parse(tvEndTime.getText().toString(),
					"yyyy年MM月dd日 HH:mm");
			DateTimePicker.show(getContext(), new View[] { tvEndTime }, toDateTime);
			break;
		case R.id.tvNoticeTime:
			Date SendTime = DateUtil.parse(tvNoticeTime.getText().toString(),
					"yyyy年MM月dd日 HH:mm");
			DateTimePicker.show(getContext(), new View[] { tvNoticeTime }, SendTime);
			break;
		case R.id.tvImportance_low:
			// Codes are not in visual order: low is "1", middle is "0", high is "2".
			scheduleModel.Importance = "1";
			updateImportanceBg();
			break;
		case R.id.tvImportance_middle:
			scheduleModel.Importance = "0";
			updateImportanceBg();
			break;
		case R.id.tvImportance_high:
			scheduleModel.Importance = "2";
			updateImportanceBg();
			break;
		}
	}

	@Override
	public void onNBRight() {
		super.onNBRight();
		// Checks run in order and stop at the first failure: subject, location, start not after
		// end (equal times pass), then, only with the reminder on, a usable number and a reminder
		// time not after the start. Nothing is copied into the model until every check passes.
		String subject = etSubject.getText().toString().trim();
		String location = etLocation.getText().toString().trim();
		String content = etContent.getText().toString().trim();
		String mobile = ScheduleUtil.normalizeDelimiters(etNoticeMobile
				.getText().toString());

		// toDashDate converts the label text back to the dash form stored in the model.
		String startTime = ScheduleUtil.toDashDate(tvStartTime.getText()
				.toString());
		String endTime = ScheduleUtil
				.toDashDate(tvEndTime.getText().toString());
		String sendTime = ScheduleUtil.toDashDate(tvNoticeTime.getText()
				.toString());

		int compareStartEnd = ScheduleUtil.compareDateTime(startTime, endTime);
		int compareSendStart = ScheduleUtil.compareDateTime(sendTime, startTime);

		if ("".equals(subject)) {
			ToastUtils.show(getContext(), "请输入主题!");
		} else if ("".equals(location)) {
			ToastUtils.show(getContext(), "请输入地点!");
		} else if (compareStartEnd > 0) {
			ToastUtils.show(getContext(), "开始时间不能晚于结束时间!");
		} else if ("1".equals(scheduleModel.IFNotice) && "".equals(mobile)) {
			if (TextUtils.isEmpty(etNoticeMobile.getText().toString().trim())) {
				ToastUtils.show(getContext(), "请输入号码!");
			} else {
				ToastUtils.show(getContext(), "号码格式不正确!");
			}
		} else if ("1".equals(scheduleModel.IFNotice) && !"".equals(mobile)
				&& compareSendStart > 0) {
			ToastUtils.show(getContext(), "提醒时间不能晚于开始时间!");
		} else {
			// The text fields reach the model only here; the importance and reminder flag were
			// already written when tapped.
			scheduleModel.FromDateTime = startTime;
			scheduleModel.ToDateTime = endTime;
			scheduleModel.SendTime = sendTime;
			scheduleModel.Subject = subject;
			scheduleModel.Location = location;
			scheduleModel.ActivityDescription = content;
			scheduleModel.TXMobile = mobile;
			addOrUpdateScheduleTask();
		}
	}

	private void addOrUpdateScheduleTask() {
		// The loading indicator shown here is hidden in refresh when the task reports back.
		showLoading();
		ScheduleSaveTask task = new ScheduleSaveTask(ScheduleAddTask_ID, this);
		task.scheduleModel = scheduleModel;
		task.start();
	}

	/**
	 * Expects result to be a JsonObject; JsonResultHandler calls deal for a successful result,
	 * which returns RESULT_OK to the caller and closes the screen.
	 */
	@Override
	public void refresh(final int taskId, Object result) {
		hideLoading();
		new JsonResultHandler(this, (JsonObject) result,
				new JsonResultHandler.DealCallback() {
					@Override
					public void deal() {
						switch (taskId) {
						case ScheduleAddTask_ID:
							setResult(Activity.RESULT_OK);
							finish();
							break;
						}

					}
				}, null, null, null).handle();
	}
}
