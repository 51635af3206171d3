/*
 * Renders a mixed contact list in which each row is a HashMap: organisation rows have type "ou",
 * and every other row is a person. Organisation rows show only the name and an arrow, with wider
 * padding. Person rows show the name, the department with title, an avatar and an optional check
 * mark. What each row shows depends on map keys such as OUName, DisplayName, Title, UserGuid and
 * check, and on the adapter's avatarDisabled and checkHidden flags.
 */
package com.quaralia.mobileoa.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.utils.DensityHelper;
import com.quaralia.frame.image.ImageOptionsFactory;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAdapter extends BaseAdapter {

    Context context;
    public ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    ImageLoader imageLoader;
    /**
     * Vertical padding in pixels, converted once in the constructor: 15 dp for organisation rows
     * and 5 dp for person rows.
     */
    float ouPadding;
    float itemPadding;
    public boolean avatarDisabled = false;// 头像下载是否禁止
    boolean checkHidden; // 是否隐藏选择框

    public ContactAdapter(ArrayList<HashMap<String, Object>> items, Context context) {
        this.items = items;
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
        ouPadding = DensityHelper.dip2px(this.context, 15.0F);
        itemPadding = DensityHelper.dip2px(this.context, 5.0F);
    }

    /**
     * 隐藏check
     */
    public void hideChecks() {
        // Rows bound after this call hide their check mark whatever their check value is.
        this.checkHidden = true;
    }

    /**
     * Replaces the backing list by reference and redraws at once.
     */
    public void setItems(ArrayList<HashMap<String, Object>> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (convertView == null) {
            holder = new ContactViewHolder();
            convertView = layoutInflater.inflate(R.layout.moa_contact_ou_adapter, null);
            holder.title = (TextView) convertView.findViewById(R.id.dept_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.dept_subtitle);
            holder.headImage = (RoundedImageView) convertView.findViewById(R.id.dept_headImageView);
            holder.arrow = (ImageView) convertView.findViewById(R.id.dept_arrow);
            holder.check = (ImageView) convertView.findViewById(R.id.dept_check);
            if (checkHidden) {
                holder.check.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        HashMap<String, Object> item = items.get(position);
        // Only the exact string "ou" under "type" makes an organisation row, and a missing type
        // falls to the person branch. OUName must be present here because toString is called on
        // it.
        if ("ou".equals(item.get("type"))) {// 如果是组织
            holder.subtitle.setVisibility(View.GONE);
            holder.title.setText(item.get("OUName").toString());
            holder.headImage.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.GONE);
            convertView.setPadding(0, (int) ouPadding, 0, (int) ouPadding);
        } else {
            // Shows again the views the organisation branch hides, so a recycled view can switch
            // between the two kinds of row.
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.headImage.setVisibility(View.VISIBLE);
            holder.arrow.setVisibility(View.GONE);
            convertView.setPadding(0, (int) itemPadding, 0, (int) itemPadding);

            if (item.get("DisplayName") != null) {
                holder.title.setText(item.get("DisplayName").toString());
            }
            if (item.get("OUName") != null) {
                // With OUName "Finance" and Title "Manager", the subtitle reads "Finance:Manager";
                // a missing or empty Title leaves just "Finance".
                Object title = item.get("Title");
                if (title != null && !TextUtils.isEmpty(title.toString())) {
                    holder.subtitle.setText(item.get("OUName").toString() + ":" + title);
                } else {
                    holder.subtitle.setText(item.get("OUName").toString());
                }
            }
            // When no avatar is loaded, the row shows the default head, not a recycled row's image.
            if (item.get("UserGuid") != null && !avatarDisabled) {

                String url = AvatarUrlBuilder.getAvatarUrl(item.get("UserGuid").toString());
                imageLoader.displayImage(url, holder.headImage,
                        ImageOptionsFactory.createOptions(0, R.drawable.img_man_head_bg, true, true));
            } else {
                holder.headImage.setImageResource(R.drawable.img_man_head_bg);
            }
            // A check value must be a Boolean because it is cast directly; a missing value hides
            // the mark.
            if (!checkHidden && item.get("check") != null) {
                boolean checked = (Boolean) item.get("check");
                holder.check.setVisibility(View.VISIBLE);
                if (checked) {

                    holder.check.setImageResource(R.drawable.moa_checked_btn);

                } else {
                    holder.check.setImageResource(R.drawable.moa_unchecked_btn);
                }
            } else {
                holder.check.setVisibility(View.GONE);
            }

        }
        return convertView;
    }

    class ContactViewHolder {
        TextView title;
        TextView subtitle;
        RoundedImageView headImage;
        ImageView arrow;
        ImageView check;
    }

}
