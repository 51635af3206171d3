/*
 * Lists to-do items as rows of a title, the sender's display name and the generation time. getView
 * reuses the ViewHolder tagged on a recycled row and overwrites all three texts on each bind,
 * reading straight from the caller's list.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.model.MOATodoHandleModel;

import java.util.ArrayList;
import java.util.List;

public class TodoListAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this empty list, so the adapter keeps the caller's list rather than
	 * this one.
	 */
	List<MOATodoHandleModel> handleList = new ArrayList<MOATodoHandleModel>();
	Context context;

	public TodoListAdapter(List<MOATodoHandleModel> handleList, Context context) {
		this.handleList = handleList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return handleList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the model, and getItemId uses the position as the id
		// too.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = inflater.inflate(R.layout.moa_todolist_adapter, null);

			vh.title = (TextView) convertView
					.findViewById(R.id.tvTodoAdapterTitle);
			vh.user = (TextView) convertView
					.findViewById(R.id.tvTodoAdapterUser);
			vh.time = (TextView) convertView
					.findViewById(R.id.tvTodoAdapterTime);
			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		MOATodoHandleModel model = handleList.get(position);

		vh.title.setText(model.Title);
		vh.user.setText(model.FromDispName);
		vh.time.setText(model.GenerateDate);

		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView user;
		TextView time;
	}

}
