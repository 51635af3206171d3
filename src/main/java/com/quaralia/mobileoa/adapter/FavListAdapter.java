/*
 * Binds saved favourites to rows that show an icon, a type label, the name and the creation date,
 * choosing icon and label from FavType.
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
import com.quaralia.mobileoa.model.MOAFavMoedl;

import java.util.ArrayList;
import java.util.List;

public class FavListAdapter extends BaseAdapter {
    List<MOAFavMoedl> favs = new ArrayList<MOAFavMoedl>();
    Context context;

    public FavListAdapter(Context context, List<MOAFavMoedl> favs) {
        this.favs = favs;
        this.context = context;
    }

    @Override
    public int getCount() {
        return favs.size();
    }

    /**
     * Returns the position itself rather than the entry, and getItemId does the same.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FavListViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.moa_collect_favlist_adapter, null);
            holder = new FavListViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.ivIcoImg);
            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.date = (TextView) convertView.findViewById(R.id.tvDate);
            holder.type = (TextView) convertView.findViewById(R.id.tvType);
            convertView.setTag(holder);
        } else {
            holder = (FavListViewHolder) convertView.getTag();
        }

        MOAFavMoedl fav = favs.get(position);

        // Starts from the generic icon, which only the URL case keeps; FavType must not be null
        // because equals is called on it.
        int icoId = R.drawable.img_collect_other;
        // 1邮件 2分类信息 其他为Url
        if (fav.FavType.equals("2")) {
            icoId = R.drawable.img_collect_webinfo;
            holder.type.setText("分类信息");
        } else if (fav.FavType.equals("1")) {
            icoId = R.drawable.img_collect_mail;
            holder.type.setText("邮件");
        } else {
            holder.type.setText("Url");
        }
        holder.icon.setImageResource(icoId);
        holder.title.setText(fav.FavName);
        holder.date.setText(fav.CreatDate);

        return convertView;
    }

    /**
     * Kept in the row's tag, so a recycled row skips findViewById.
     */
    class FavListViewHolder {
        ImageView icon;
        TextView title;
        TextView date;
        TextView type;
    }
}
