/*
 * Lists schedule entries as rows of a time range, an importance tag, a subject and a location.
 * getItem and getView both read through getModel, which indexes the caller's list directly.
 * getView reuses the ViewHolder tagged on a recycled row.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.model.MOAScheduleModel;

import java.util.List;

public class ScheduleListAdapter extends BaseAdapter {

	public Context context;
	public List<MOAScheduleModel> scheduleList;

	public ScheduleListAdapter(Context context,
                               List<MOAScheduleModel> scheduleList) {
		this.context = context;
		this.scheduleList = scheduleList;
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the list.
	 */
	public MOAScheduleModel getModel(int position) {
		return scheduleList.get(position);
	}

	public class ViewHolder {
		public TextView time;
		public TextView importance;
		public TextView subject;
		public TextView location;
	}

	@Override
	public int getCount() {
		return scheduleList.size();
	}

	@Override
	public Object getItem(int position) {
		return getModel(position);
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
					R.layout.moa_schedule_list_adapter, null);
			vh.time = (TextView) convertView.findViewById(R.id.tvTime);
			vh.importance = (TextView) convertView
					.findViewById(R.id.tvImportance);
			vh.subject = (TextView) convertView.findViewById(R.id.tvSubject);
			vh.location = (TextView) convertView.findViewById(R.id.tvLocation);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		MOAScheduleModel model = getModel(position);
		// Both date-times must contain a space, and only the part after the first space is kept.
		// Values ending in "09:00" and "10:30" give "09:00-10:30". A value with no space makes
		// index 1 throw ArrayIndexOutOfBoundsException.
		vh.time.setText(model.FromDateTime.split(" ")[1] + "-"
				+ model.ToDateTime.split(" ")[1]);

		// "0", "1" and "2" map to the low, none and high labels with blue, green and red tags. Any
		// other value sets neither the text nor the background.
		if ("0".equals(model.Importance)) {
			vh.importance.setText("低");
			vh.importance.setBackgroundResource(R.drawable.moa_schedule_blue);
		} else if ("1".equals(model.Importance)) {
			vh.importance.setText("无");
			vh.importance.setBackgroundResource(R.drawable.moa_schedule_green);
		} else if ("2".equals(model.Importance)) {
			vh.importance.setText("高");
			vh.importance.setBackgroundResource(R.drawable.moa_schedule_red);
		}

		vh.subject.setText(model.Subject);
		vh.location.setText(model.Location);
		return convertView;
	}

}
