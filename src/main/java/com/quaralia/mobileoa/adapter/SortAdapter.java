/*
 * Shows people sorted by letter, with a letter header above the first row of each group, plus a
 * rounded photo, a name and a title. getView asks getSectionForPosition for a row's section, which
 * is the char code of its first sort letter. It shows the header only when getPositionForSection
 * maps that code back to this same row. updateList swaps in a new list and refreshes.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.mobileoa.model.MOASortModel;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<MOASortModel> sortList = null;
	private Context context;
	ImageLoader imageLoader;

	public SortAdapter(Context context, List<MOASortModel> sortList) {
		this.context = context;
		this.sortList = sortList;
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * The list is kept as given, with no copy and no sort. Headers assume items with the same
	 * letter sit next to each other, since only the first matching index gets one.
	 */
	public void updateList(List<MOASortModel> sortList) {
		this.sortList = sortList;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.sortList.size();
	}

	public Object getItem(int position) {
		return sortList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {
		MOASortModel mContent = sortList.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.moa_sort_adapter_item, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.subtitle = (TextView) convertView
					.findViewById(R.id.subtitle);
			viewHolder.catalog = (TextView) convertView
					.findViewById(R.id.catalog);
			viewHolder.headImage = (RoundedImageView) convertView
					.findViewById(R.id.dept_headImageView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		int section = getSectionForPosition(position);
		// With sort letters A, A, B at positions 0, 1 and 2: row 1 has section 65, which maps back
		// to 0, so it gets no header. Row 2 has section 66, which maps to 2, so it shows "B".
		if (position == getPositionForSection(section)) {
			viewHolder.catalog.setVisibility(View.VISIBLE);
			viewHolder.catalog.setText(mContent.getSortLetters());
		} else {
			viewHolder.catalog.setVisibility(View.GONE);
		}

		// Loads the photo into the rounded view through the shared loader. The false flag tells
		// the wrapper not to check the view's actual size.
		imageLoader.displayImage(sortList.get(position).photoUrl,
				new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(
						viewHolder.headImage, false), ImageOptionsFactory.createOptions(
						0, R.drawable.img_man_head_bg, true,
						true));
		viewHolder.title.setText(this.sortList.get(position).getName());
		viewHolder.subtitle.setText(this.sortList.get(position).getTitle());

		return convertView;

	}

	/**
	 * Returns the char code of the first sort letter of the item at position.
	 */
	public int getSectionForPosition(int position) {
		return sortList.get(position).getSortLetters().charAt(0);
	}

	/**
	 * Scans from the start and returns the first index whose upper-cased first sort letter equals
	 * section, or -1 when none does. Every item must have a non-empty sort-letter string.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = sortList.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	public Object[] getSections() {
		return null;
	}

	static final class ViewHolder {
		TextView catalog;
		TextView title;
		TextView subtitle;
		RoundedImageView headImage;
	}
}
