/*
 * Binds a list of app config models to grid or list cells, each showing a remote icon, a module
 * name and an optional badge. getView reuses the ViewHolder tagged on a recycled cell, loads the
 * icon through the shared image loader from a URL built from the model's image path, and reads the
 * badge text from the config store on every bind. The badge text is written back into the model,
 * so each model holds whatever the store returned the last time its cell was drawn.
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
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.model.MOAAppConfigModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AppIconAdapter extends BaseAdapter {

	public List<MOAAppConfigModel> appList;
	Context context;
	ImageLoader imageLoader;

	public AppIconAdapter(List<MOAAppConfigModel> appList, Context context) {
		this.appList = appList;
		this.context = context;
		// ImageLoader.getInstance() gives the process-wide loader, so every adapter shares one
		// cache and queue.
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView tips;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.moa_appico_layout, null);
			vh.icon = (ImageView) convertView.findViewById(R.id.ivIcoImg);
			vh.title = (TextView) convertView.findViewById(R.id.tvIcoTitle);
			vh.tips = (TextView) convertView.findViewById(R.id.tvTips);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		MOAAppConfigModel model = appList.get(position);

		String imgUrl = AvatarUrlBuilder.getAppIconUrl(model.imageUrl);
		imageLoader.displayImage(imgUrl, vh.icon, ImageOptionsFactory.createOptions(0, 0, true, true));

		vh.title.setText(model.moduleName);
		// 获取提示信息
		model.tips = ConfigManager.getConfigValue(model.className);
		// Null, blank, whitespace-only and "0" values all hide the badge, and GONE also frees its
		// space. VISIBLE has to be set again in the other branch because a recycled cell may have
		// hidden it.
		if (model.tips == null || model.tips.trim().length() == 0
				|| "0".equals(model.tips)) {
			vh.tips.setVisibility(View.GONE);
		} else {

			vh.tips.setVisibility(View.VISIBLE);
			vh.tips.setText(model.tips);
		}

		return convertView;
	}

}
