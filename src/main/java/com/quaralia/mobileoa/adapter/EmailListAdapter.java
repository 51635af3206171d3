/*
 * Binds mail list entries to rows that show subject, sender and send time, with an attachment icon
 * when HasAttach is "1". The folder id given through setFolderId decides how the subject is
 * coloured: black for a read or fully signed mail, red otherwise.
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
import com.quaralia.mobileoa.model.MOAEmaiListlModel;

import java.util.List;

public class EmailListAdapter extends BaseAdapter {

    public Context context;
    public List<MOAEmaiListlModel> emails;
    /**
     * setFolderId must be called before the first getView, because getView calls equals on this
     * value and a null would throw.
     */
    private String folderId;

    public EmailListAdapter(Context context, List<MOAEmaiListlModel> emails) {

        this.context = context;
        this.emails = emails;
    }

    public String getFolderId() {
        return folderId;
    }

    /**
     * 在getView中使用
     * @param folderId
     */
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    @Override
    public int getCount() {
        return emails.size();
    }

    /**
     * Returns null, and getItemId returns 0, so callers read emails by position.
     */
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
        EmailListViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new EmailListViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.moa_email_adapter, null);
            viewHolder.attachIcon = (ImageView) convertView.findViewById(R.id.ivAttach);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.sender = (TextView) convertView.findViewById(R.id.tvSender);
            viewHolder.time = (TextView) convertView.findViewById(R.id.tvTime);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EmailListViewHolder) convertView.getTag();
        }
        MOAEmaiListlModel email = emails.get(position);

        viewHolder.title.setText(email.Subject);
        viewHolder.sender.setText(email.FROMDISPNAME);
        viewHolder.time.setText(email.SENDTIME);

        // Three folder ids colour the subject by the haveread flag, and "100001" colours it by
        // IsAllSign. For example, haveread "1" gives black 0xff000000, and any other value gives
        // red 0xffff0000. Other folder ids skip colouring.
        if (getFolderId().equals("100000")
                || getFolderId().equals("1")
                || getFolderId().equals("Mail_GetUnreadList_V6")) {// 按已读状态着色
            viewHolder.title.setTextColor("1".equals(email.haveread) ? 0xff000000 : 0xffff0000);
        } else if (getFolderId().equals("100001")) {// 按签收状态着色
            viewHolder.title.setTextColor("1".equals(email.IsAllSign) ? 0xff000000 : 0xffff0000);
        }

        // Only the exact string "1" shows the attachment icon; null or any other value hides it.
        if ("1".equals(email.HasAttach)) {
            viewHolder.attachIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.attachIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Kept in the row's tag, so a recycled row reuses its four child views.
     */
    public class EmailListViewHolder {
        public ImageView attachIcon;
        public TextView title;
        public TextView sender;
        public TextView time;
    }
}
