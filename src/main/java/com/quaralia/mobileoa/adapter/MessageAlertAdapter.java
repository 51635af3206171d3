/*
 * Shows feedback messages as rows of sender, relative time, rich-text content and subject. getView
 * parses each message's timestamp with the shared dateFormat and passes the result to formatTime,
 * which turns recent ages into seconds, minutes or hours ago, or yesterday. removeItem drops a
 * message by equality and refreshes the list. Each getView call inflates a new row and ignores the
 * recycled view.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.mobileoa.model.MOAMessageInfoModel;
import com.quaralia.mobileoa.utils.RichText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageAlertAdapter extends BaseAdapter {

    public Context context;
    public List<MOAMessageInfoModel> messageList;
    /**
     * Shared by every getView call of this adapter. A FeedBackTime that doesn't match this pattern
     * makes parse throw, and the row's time text stays unset.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public MessageAlertAdapter(Context context,
                               List<MOAMessageInfoModel> messageList) {
        this.context = context;
        this.messageList = messageList;
    }

    /**
     * These helpers floor by integer division, so 59,999 ms gives 59 seconds and 0 minutes.
     */
    private long toSeconds(long millis) {
        return millis / 1000L;
    }

    private long toMinutes(long millis) {
        return toSeconds(millis) / 60L;
    }

    private long toHours(long millis) {
        return toMinutes(millis) / 60L;
    }

    // Relative text for times within the last two days; older ones keep the given text
    public String formatTime(Date date, String time) {
        // The cut-offs are: under 60,000 ms shows seconds, under 2,700,000 (45 minutes) shows
        // minutes, under 86,400,000 (24 hours) shows hours, and under 172,800,000 (48 hours) shows
        // yesterday.
        Date curTime = new Date();
        long age = curTime.getTime() - date.getTime();
        if (age < 60000L) {
            long seconds = toSeconds(age);
            // A date in the future, or an age under one second, gives zero or less and is shown as
            // one second.
            if (seconds > 0L) {
                time = seconds + "秒前";
            } else {
                time = "1秒前";
            }
        } else if (age < 2700000) {
            long minutes = toMinutes(age);
            if (minutes > 0L) {
                time = minutes + "分钟前";
            } else {
                time = "1分钟前";
            }
        } else if (age < 86400000L) {
            long hours = toHours(age);
            if (hours > 0L) {
                time = hours + "小时前";
            } else {
                time = "1小时前";
            }
        } else if (age < 172800000) {
            time = "昨天";
        }
        return time;
    }

    public void removeItem(Object obj) {
        // List.remove(Object) drops the first element equal to obj, and notifyDataSetChanged then
        // redraws the rows from the shorter list.
        messageList.remove(obj);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = new ViewHolder();
        View view = LayoutInflater.from(context).inflate(
                R.layout.moa_message_alert_adapter, null);
        vh.userName = (TextView) view
                .findViewById(R.id.moa_message_alert_adapter_userName);
        vh.content = (RichText) view
                .findViewById(R.id.moa_message_alert_adapter_feedContentTv);
        vh.dateTime = (TextView) view
                .findViewById(R.id.moa_message_alert_adapter_feedDateTime);
        vh.from = (TextView) view
                .findViewById(R.id.moa_message_alert_adapter_from);
        MOAMessageInfoModel model = messageList.get(position);
        vh.userName.setText(model.DisplayName);
        try {
            Date date = dateFormat.parse(model.FeedBackTime);
            vh.dateTime.setText(formatTime(date, model.FeedBackTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The wrap is for the view only; the model keeps its content as it came.
        vh.content.setRichText("<font color=black>" + model.Content + "</font>");
        vh.content.setMaxLines(5);
        vh.from.setText(model.Subject);
        return view;
    }

    public class ViewHolder {
        public TextView userName;
        public RichText content;
        public TextView dateTime;
        public TextView from;
    }

}
