/*
 * Lists the people who must sign for a mail, with avatar, name, department, and either the sign
 * date or a selectable radio button. Selection is kept in each model's isSelect field ("1" means
 * selected). The row reads it on bind and the button writes it on click, so recycled rows keep the
 * right state. setSelectState and getSelectedGuids act only on entries whose SignDate is empty,
 * that is, not yet signed.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.model.MOAEmailSignModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class EmailSignAdapter extends BaseAdapter {

    private Context context;
    private List<MOAEmailSignModel> signs;
    private ImageLoader imageLoader;

    public EmailSignAdapter(Context context, List<MOAEmailSignModel> signs) {
        this.context = context;
        this.signs = signs;
        this.imageLoader = ImageLoader.getInstance();
    }

    /**
     * Joins the SignUserGuid of each selected, unsigned entry, adding ";" after every one; for
     * example, two picks give "g1;g2;". With none selected it returns an empty string.
     */
    public String getSelectedGuids() {
        String guids = "";
        for (MOAEmailSignModel model : signs) {
            if ("1".equals(model.isSelect) && TextUtils.isEmpty(model.SignDate)) {
                guids += model.SignUserGuid + ";";
            }
        }
        return guids;
    }

    /**
     * 设置所有未签收项的选择状态
     */
    public void setSelectState(String state) {
        // Signed entries keep their isSelect value, so a select-all never marks someone who has
        // already signed.
        for (MOAEmailSignModel model : signs) {
            if (TextUtils.isEmpty(model.SignDate)) {
                model.isSelect = state;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return signs.size();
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

        EmailSignViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new EmailSignViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.moa_email_sign_adapter, null);
            viewHolder.userImage = (ImageView) convertView.findViewById(R.id.user_img);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.deptName = (TextView) convertView.findViewById(R.id.dept_name);
            viewHolder.checkBox = (RadioButton) convertView.findViewById(R.id.rb);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EmailSignViewHolder) convertView.getTag();
        }
        final MOAEmailSignModel sign = signs.get(position);

        // A RadioButton cannot be unchecked by clicking it, so this handler sets the checked state
        // itself and flips isSelect between "1" and "0".
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioButton rb = (RadioButton) v;
                if ("1".equals(sign.isSelect)) {
                    rb.setChecked(false);
                    sign.isSelect = "0";
                } else {
                    rb.setChecked(true);
                    sign.isSelect = "1";
                }

            }
        });
        viewHolder.userName.setText(sign.SignUserDispName);
        viewHolder.deptName.setText(sign.DeptName);
        // An empty SignDate means unsigned: black text with the button shown. A signed entry hides
        // the button and shows its date, with all text in blue 0xff0000FF.
        if (TextUtils.isEmpty(sign.SignDate)) {
            viewHolder.time.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.userName.setTextColor(0xff000000);
            viewHolder.deptName.setTextColor(0xff000000);
            if ("1".equals(sign.isSelect)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        } else {
            viewHolder.time.setVisibility(View.VISIBLE);
            viewHolder.time.setTextColor(0xff0000FF);
            viewHolder.userName.setTextColor(0xff0000FF);
            viewHolder.deptName.setTextColor(0xff0000FF);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.time.setText(sign.SignDate);
        }

        // The avatar is requested for signed and unsigned rows alike, using the same default head
        // drawable in both image option slots.
        String imageUrl = AvatarUrlBuilder.getAvatarUrl(sign.SignUserGuid);
        imageLoader.displayImage(imageUrl, viewHolder.userImage,
                ImageOptionsFactory.createOptions(R.drawable.img_man_head_bg, R.drawable.img_man_head_bg, false,
                        true));
        return convertView;
    }

    public class EmailSignViewHolder {
        public ImageView userImage;
        public TextView userName;
        public TextView time;
        public TextView deptName;
        public RadioButton checkBox;
    }
}
