/*
 * Draws one calendar cell per model for a month grid, showing the day number, the Chinese calendar
 * day and a dot when the day has a schedule. getView reuses a tagged ViewHolder and then applies
 * colors in layers: the out-of-month color first, then either the selected style or the normal
 * style with today's red, and finally a smaller day size for today. Recycled cells carry earlier
 * colors and backgrounds, so the later branches reset them.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.model.MOAScheduleCalendarModel;

import java.util.List;

public class ScheduleCalendarAdapter extends BaseAdapter {

	public Context context;
	public List<MOAScheduleCalendarModel> calendarList;

	public ScheduleCalendarAdapter(Context context,
                                   List<MOAScheduleCalendarModel> calendarList) {
		this.context = context;
		this.calendarList = calendarList;
	}

	public class ViewHolder {
		public ImageView point;
		public RelativeLayout container;
		public TextView day;
		public TextView chineseDay;
	}

	@Override
	public int getCount() {
		return calendarList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.moa_schedule_cal_adapter, null);
			vh.point = (ImageView) convertView.findViewById(R.id.ivPoint);
			vh.container = (RelativeLayout) convertView.findViewById(R.id.llCal);
			vh.day = (TextView) convertView.findViewById(R.id.tvDay);
			vh.chineseDay = (TextView) convertView
					.findViewById(R.id.tvChineseDay);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		MOAScheduleCalendarModel model = calendarList.get(position);

		// Read from resources on each bind and used for days outside the month being shown.
		int noMonthColor = ContextCompat.getColor(context,
                R.color.noMonth);

		if ("1".equals(model.hasSchedule)) {
			vh.point.setVisibility(View.VISIBLE);
		} else {
			vh.point.setVisibility(View.GONE);
		}

		vh.day.setText(model.dayofmonth);
		if ("0".equals(model.isShowMonth)) {
            vh.day.setTextColor(noMonthColor);
            vh.chineseDay.setTextColor(noMonthColor);
		}
        vh.chineseDay.setText(model.chineseDay);

		// A selected cell gets white text on the date background, overriding both the out-of-month
		// color and today's color.
		if ("1".equals(model.isSelected)) {
            vh.container.setBackgroundResource(R.drawable.moa_schedule_date_bg);
            vh.day.setTextColor(0xFFFFFFFF);
            vh.chineseDay.setTextColor(0xFFFFFFFF);
            vh.point.setImageResource(R.drawable.moa_schedule_point_bg_selected);
		} else {
            vh.point.setImageResource(R.drawable.moa_schedule_point_bg);
			// Out-of-month days keep the day color set above. In-month days reset to a gray
			// Chinese day and a black day number, which a recycled cell needs.
			if ("0".equals(model.isShowMonth)) {
                vh.chineseDay.setTextColor(noMonthColor);
			} else {
                vh.chineseDay.setTextColor(0xFF888888);
                vh.day.setTextColor(0xFF000000);
			}
            // Resource 0 clears any background left over from a cell that was selected before it
            // was recycled.
            vh.container.setBackgroundResource(0);
			if ("1".equals(model.isToday)) {
                vh.day.setTextColor(0xFFFF0000);
                vh.chineseDay.setTextColor(0xFFFF0000);
			}
		}

		if ("1".equals(model.isToday)) {
            // Both sizes are in scaled pixels, and today's number is drawn smaller than every
            // other day's.
            vh.day.setTextSize(15);
		} else {
            vh.day.setTextSize(18);
		}
		return convertView;
	}
}
