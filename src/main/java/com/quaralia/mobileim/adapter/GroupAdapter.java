/*
 * Shows a list of groups, each row an icon and the group name, reusing rows through a
 * GroupViewHolder stored as the view tag. The icon depends on the group's type: "1" gets one
 * drawable and every other value gets the other.
 */
package com.quaralia.mobileim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.mobileim.model.IMGroupInfoModel;

import java.util.List;

public class GroupAdapter extends BaseAdapter {

	private List<IMGroupInfoModel> groups;

	private LayoutInflater inflater;


	public GroupAdapter(Context context, List<IMGroupInfoModel> groups) {
		this.groups = groups;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return groups.size();
	}

	/**
	 * Returns null and the id below is always 0, so callers must read the group from their own
	 * list by position.
	 */
	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		GroupViewHolder groupViewHolder;

		if (convertView == null) {
			groupViewHolder = new GroupViewHolder();

			convertView = inflater.inflate(R.layout.im_groups_item_view, null);

			groupViewHolder.icon = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			groupViewHolder.title = (TextView) convertView
					.findViewById(R.id.tv_title);

			convertView.setTag(groupViewHolder);
		} else {
			// A recycled row already carries its holder, so no lookup by id is repeated.
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}

		if ("1".equals(groups.get(position).type)) {

			groupViewHolder.icon.setImageResource(R.drawable.img_im_groups);

		} else {

			groupViewHolder.icon.setImageResource(R.drawable.img_im_rooms);

		}

		groupViewHolder.title.setText(groups.get(position).groupname);

		return convertView;
	}

	/**
	 * Caches the row's icon and title views.
	 */
	static class GroupViewHolder {
		public ImageView icon;
		public TextView title;
	}
}
