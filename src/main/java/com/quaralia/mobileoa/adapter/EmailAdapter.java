/*
 * Renders mail items as rows with a title, the sender or a reply count, the post time and an
 * attachment marker. getView inflates a row only when no recycled view is given and otherwise
 * reuses the ViewHolder stored in its tag. It then sets every field from the model at that
 * position, so a reused row keeps nothing from the mail it showed before.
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
import com.quaralia.mobileoa.model.MOAWebInfoModel;

import java.util.List;

public class EmailAdapter extends BaseAdapter {

	public Context context;
	public List<MOAWebInfoModel> mailList;

	public EmailAdapter(Context context, List<MOAWebInfoModel> mailList) {
		this.context = context;
		this.mailList = mailList;
	}

	public class ViewHolder {
		public ImageView attach;
		public TextView title;
		public TextView sender;
		public TextView time;
	}

	@Override
	public int getCount() {
		return mailList.size();
	}

	@Override
	public Object getItem(int position) {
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
					R.layout.moa_email_adapter, null);
			vh.attach = (ImageView) convertView.findViewById(R.id.ivAttach);
			vh.title = (TextView) convertView.findViewById(R.id.tvTitle);
			vh.sender = (TextView) convertView.findViewById(R.id.tvSender);
			vh.time = (TextView) convertView.findViewById(R.id.tvTime);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		MOAWebInfoModel model = mailList.get(position);
		vh.time.setText(model.PostDate);
		vh.title.setText(model.txtTitle);

        // Only IsRead "1" gives opaque black. Any other value, null included, draws the title in
        // opaque red as unread.
        vh.title.setTextColor("1".equals(model.IsRead)?0xFF000000:0xFFFF0000);

        // A count of exactly "0" shows the poster's name. Any other value, null included, is shown
        // as that count followed by a replies suffix.
        if ("0".equals(model.FeedBackCount)) {
            vh.sender.setText(model.PostUserName);
        } else {
            vh.sender.setText(model.FeedBackCount + "条回复");
        }

		if ("1".equals(model.HasAttach)) {
			vh.attach.setVisibility(View.VISIBLE);
		} else {
			vh.attach.setVisibility(View.GONE);
		}

		return convertView;
	}

}
