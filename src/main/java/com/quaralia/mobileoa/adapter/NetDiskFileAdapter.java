/*
 * Lists cloud-drive entries with two row layouts: folders show only a name, and files show an
 * icon, name, size and upload date. getItemViewType picks type 0 for IsFolder "1" and type 1
 * otherwise. getViewTypeCount reports two types, so the list only hands back recycled views of the
 * same type, which keeps the tag cast in getView matched to the right holder. File icons come from
 * a NetDiskAction built on the hosting activity.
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
import com.quaralia.mobileoa.action.NetDiskAction;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.model.MOANetDiskFileInfoModel;

import java.util.List;

public class NetDiskFileAdapter extends BaseAdapter {

	Context context;
	List<MOANetDiskFileInfoModel> fileList;
	NetDiskAction fileIconLoader;

	public NetDiskFileAdapter(List<MOANetDiskFileInfoModel> fileList,
			Context context) {
		this.fileList = fileList;
		this.context = context;
		// The context passed in must be a MOABaseActivity, or this cast throws ClassCastException.
		fileIconLoader = new NetDiskAction((MOABaseActivity) context);
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// IsFolder must be non-null, because equals is called on it.
		return (fileList.get(position).IsFolder.equals("1") ? 0 : 1);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MOANetDiskFileInfoModel model = fileList.get(position);
		// Only the holder that matches the row type is set. The other stays null and is never
		// read.
		ViewHolder folderVh = null;
		ViewHolder fileVh = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case 0:
				folderVh = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.moa_netdisk_folder_adapter, null);
				folderVh.icon = (ImageView) convertView
						.findViewById(R.id.ivImg);
				folderVh.name = (TextView) convertView
						.findViewById(R.id.tvFileName);
				convertView.setTag(folderVh);
				break;
			case 1:
				fileVh = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.moa_netdisk_file_adapter, null);
				fileVh.icon = (ImageView) convertView.findViewById(R.id.ivImg);
				fileVh.name = (TextView) convertView
						.findViewById(R.id.tvFileName);
				fileVh.date = (TextView) convertView
						.findViewById(R.id.tvFielDate);
				fileVh.size = (TextView) convertView
						.findViewById(R.id.tvFileSize);
				convertView.setTag(fileVh);
			}
		} else {
			switch (type) {
			case 0:
				folderVh = (ViewHolder) convertView.getTag();
				break;
			case 1:
				fileVh = (ViewHolder) convertView.getTag();
				break;
			}
		}
		switch (type) {
		case 0:
			folderVh.name.setText(model.Name);
			break;
		case 1:
			fileVh.icon.setImageBitmap(fileIconLoader.loadFileIcon(model.Name));
			fileVh.name.setText(model.Name);
			// FileLength must parse as a decimal long, or parseLong throws NumberFormatException.
			// The parsed number is then formatted for display.
			fileVh.size.setText(NetDiskAction.formatFileSize(Long
					.parseLong(model.FileLength)));
			fileVh.date.setText(model.UpLoadDate);
			break;
		}
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
		TextView date;
	}
}
