/*
 * Lets the user pick a theme from ThemeManager's list: each row shows the theme's background
 * image, resolved by name through ResManager, and a mark on the theme that ThemeManager reports as
 * current. Tapping an image makes that theme current, redraws the list so the mark moves to it,
 * and then calls initNB.
 */
package com.quaralia.mobileoa.actys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.quaralia.frame.R;
import com.quaralia.frame.app.theme.ThemeItem;
import com.quaralia.frame.app.theme.ThemeManager;
import com.quaralia.frame.core.res.ResManager;

import java.util.List;

public class MOAThemeSetActivity extends MOABaseActivity {
	
	
	ListView themeListView;
	
	List<ThemeItem> itemList;
	
	ThemeListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getNbBar().setNBTitle("主题选择");
		setLayout(R.layout.moa_theme);
		themeListView = (ListView) findViewById(R.id.themeListView);
		itemList = ThemeManager.getThemeList();
		adapter = new ThemeListAdapter();
		themeListView.setAdapter(adapter);
	}
	
	
	/**
	 * The position must be a valid index into itemList, which is read only once, in onCreate.
	 */
	public void selectTheme(int position){
		ThemeManager.setCurrentTheme(itemList.get(position).id);
		adapter.notifyDataSetChanged();
		initNB();
	}
	
		
	class ThemeListAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount()
		{
			return itemList.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView( final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.moa_themelist_adapter, null);
				holder.themeBgItem = (ImageView)convertView.findViewById(R.id.themeBgItem);
				holder.isSelectedItem = (ImageView)convertView.findViewById(R.id.isSelectedItem);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			ThemeItem ti = itemList.get(position);
			holder.themeBgItem.setImageResource(ResManager.getDrawableId(ti.bgName));
			// Visibility is set in both branches because a recycled row may still show the mark
			// left from the theme it displayed before.
			if(ThemeManager.isCurrentTheme(ti.id)){
				holder.isSelectedItem.setVisibility(View.VISIBLE);
			}else{
				holder.isSelectedItem.setVisibility(View.GONE);
			}
			// A new listener is set on each bind so a recycled row selects the theme at its
			// current position, not the one it was first made for.
			holder.themeBgItem.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					selectTheme(position);
					
				}
			});
			return convertView;
		}
	}
	
	public class ViewHolder
	{
		public ImageView themeBgItem;	
		public ImageView isSelectedItem;
	}
	
}
