/*
 * Shows the root areas of the cloud drive as rows of an icon and a folder name. getView reuses the
 * ViewHolder tagged on a recycled row, picks the icon from the model's FolderID and sets the name,
 * so every bind overwrites both views.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.model.MOANetDiskFolderInfoModel;

import java.util.ArrayList;
import java.util.List;

public class NetDiskFolderAdapter extends BaseAdapter {

	Context context;
	/**
	 * The constructor replaces this empty list with the caller's list, which the adapter then
	 * reads from directly.
	 */
	List<MOANetDiskFolderInfoModel> folderList = new ArrayList<MOANetDiskFolderInfoModel>();

	public NetDiskFolderAdapter(Context context,
			List<MOANetDiskFolderInfoModel> folderList) {
		this.context = context;
		this.folderList = folderList;
	}

	@Override
	public int getCount() {
		return folderList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns the position itself, boxed as an Integer, not the model.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.moa_netdisk_rootfolder_adapter, null);
			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.iv);
			vh.name = (TextView) convertView.findViewById(R.id.tvName);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		MOANetDiskFolderInfoModel model = folderList.get(position);
		// FolderID must be non-null. Each of the four known IDs picks its own drawable, and any
		// other ID falls back to the personal-area icon, the same one "user" gets.
		if (model.FolderID.equals("user")) {
			vh.icon.setImageResource(R.drawable.moa_netdisk_personarea);
		} else if (model.FolderID.equals("share")) {
			vh.icon.setImageResource(R.drawable.moa_netdisk_sharearea);
		} else if (model.FolderID.equals("myshare")) {
			vh.icon.setImageResource(R.drawable.moa_netdisk_myshare);
		} else if (model.FolderID.equals("ou")) {
			vh.icon.setImageResource(R.drawable.moa_netdisk_publicarea);
		} else {
			vh.icon.setImageResource(R.drawable.moa_netdisk_personarea);
		}
		vh.name.setText(model.FolderName);
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
	}

}
