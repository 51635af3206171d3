/*
 * Adapter for an AbsListView that shows one image per emote code; the code list sets the count and
 * order, and the map supplies each code's drawable.
 */
package com.quaralia.mobileim.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

/**
 * 表情面板
 */
public class EmoteAdapter extends BaseAdapter {

	private Context context;
	private List<String> emoteCodes;
	private Map<String, Integer> emoteResourceIds;

	public EmoteAdapter(Context context, List<String> emoteCodes, Map<String, Integer> emoteResourceIds) {
		this.context = context;
		this.emoteCodes = emoteCodes;
		this.emoteResourceIds = emoteResourceIds;
	}

	@Override
	public int getCount() {
		return emoteCodes.size();
	}

	@Override
	public Object getItem(int position) {
		return emoteCodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes convertView is a view this adapter made.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// 32 dp in pixels: at density 2.0 each cell is 64 x 64.
			int size = (int) (32 * context.getResources().getDisplayMetrics().density);
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Every code in the list needs a map entry; a missing one unboxes null and throws.
		imageView.setImageResource(emoteResourceIds.get(emoteCodes.get(position)));
		return imageView;
	}
}
