/*
 * Shows each group as a row with a fixed group icon and the group's name, inflating the row layout
 * only when no recycled view is given.
 */
package com.quaralia.easeim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMGroup;
import com.quaralia.frame.R;

import java.util.List;

/**
 * 环信群组列表
 */
public class EMGroupAdapter extends ArrayAdapter<EMGroup> {

	private LayoutInflater inflater;

	public EMGroupAdapter(Context context, int res, List<EMGroup> groups) {
		super(context, res, groups);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; icon and title are set on every call, so no text from the
		// row's previous group remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.im_groups_item_view, null);
		}
		((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(R.drawable.img_im_groups);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(getItem(position).getGroupName());
		return convertView;
	}
}
