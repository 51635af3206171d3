/*
 * Shows each category's name in a one-text row, reusing the ViewHolder tagged on a recycled row.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.model.MOAWebInfoCateGoryModel;

import java.util.List;

public class WebInfoCategoryAdapter extends BaseAdapter {

	public Context context;
	public List<MOAWebInfoCateGoryModel> categoryList;

	public WebInfoCategoryAdapter(Context context,
                                  List<MOAWebInfoCateGoryModel> categoryList) {
		this.context = context;
		this.categoryList = categoryList;
	}

	public class ViewHolder {
		public TextView name;
	}

	@Override
	public int getCount() {
		return categoryList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem yields null for every row, so callers must look up a category in categoryList by
		// position.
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
					R.layout.moa_webinfocategory_adapter, null);
			vh.name = (TextView) convertView
					.findViewById(R.id.tvTitle);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Rows read from the list the constructor received, so changes to that list appear once
		// the owner calls notifyDataSetChanged.
		MOAWebInfoCateGoryModel model = categoryList.get(position);
		vh.name.setText(model.CategoryName);
		return convertView;
	}

}
