/*
 * Shows the settings list built by SettingItemFactory, runs an item's own listener when its row is
 * tapped, and logs out through the quit button. Two rows are rewritten in place: the row at index
 * 4 gets the image disk cache size from updateCache, and the row at index 3 gets the stored sync
 * time after a sync succeeds. A sync started by synDataAndShowWaitUI reports progress by broadcast
 * into synPercent. Meanwhile the handler polls every 30 ms, moves the circle one percent at a time
 * toward that value and hides it at the end. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.quaralia.mobileoa.actys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.circleprogressbar.CircleProgressbar;
import com.quaralia.frame.R;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.file.FileUtils;
import com.quaralia.frame.core.utils.AlertUtil;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.action.NetDiskAction;
import com.quaralia.mobileoa.action.SettingItemFactory;
import com.quaralia.mobileoa.model.SetItem;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MOASettingActivity extends MOABaseActivity implements
				AdapterView.OnItemClickListener
{

	@InjectView(R.id.setListView)
	ListView setListView;
	/**
	 * Built once in onCreate and read live by the adapter, so changing an item's tips and calling
	 * notifyDataSetChanged is enough to redraw that row.
	 */
	List<SetItem> itemList;
	
	
	@InjectView(R.id.quitButton)
	TextView quitButton;
	
	@InjectView(R.id.circleProgressbar)
	CircleProgressbar circleProgressbar;
	
	@InjectView(R.id.circleProgressbarLayout)
	LinearLayout circleProgressbarLayout;
	
	/**
	 * Used by synDataAndShowWaitUI to start the sync; it stays null until the end of onCreate.
	 */
	ContactAction synAction;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getNbBar().setNBTitle("设置");
		setLayout(R.layout.moa_setting);
		setListView.setOnItemClickListener(this);
		itemList = new SettingItemFactory(this).buildSettingItems();
		setListView.setAdapter(new SetListAdapter());
		// Must come after setAdapter, because updateCache casts the list's adapter to
		// SetListAdapter and would fail on a null adapter; it also needs itemList to hold at least
		// five items.
		updateCache();
		quitButton.setText("退出当前账号(" + MOABaseInfo.getUserLoginId() + ")");
		circleProgressbar.setNormalBorderColor(Color.LTGRAY);
		circleProgressbar.setFinishedBorderColor(Color.WHITE);
		// Progress arrives as broadcasts with this action and a float "Percent" extra, which
		// synPercentReceiver reads.
		IntentFilter filter = new IntentFilter("BroadCast_SynPercent_Action");
		registerReceiver(synPercentReceiver,filter);
		synAction = new ContactAction(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(synPercentReceiver);
		// Stops the progress polling, which would otherwise keep touching the destroyed views.
		handler.removeCallbacksAndMessages(null);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
	{
		// Rows map one to one onto itemList since the list has no header or footer, so the
		// position indexes it directly.
		itemList.get(position).listener.click();
	}
	
	@OnClick(R.id.quitButton)
	public void quitLogin(){
		AvatarUrlBuilder.logout(getActivity());
	}
	
	
	class SetListAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount()
		{
			return itemList.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return itemList.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Recycled rows carry their ViewHolder as the tag, so the lookups by id happen only
			// when a row is first inflated.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.moa_setlist_adapter, null);
				holder.titleItem = (TextView)convertView.findViewById(R.id.titleItem);
				holder.ivArrow = (ImageView)convertView.findViewById(R.id.ivArrow);
				holder.tipsItem = (TextView)convertView.findViewById(R.id.tipsItem);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			SetItem si = itemList.get(position);
			holder.titleItem.setText(si.title);
			holder.tipsItem.setText(si.tips);
			
			return convertView;
		}
	}
	
	public class ViewHolder
	{
		public TextView titleItem;	
		public TextView tipsItem;
		public ImageView ivArrow;
	}
	
	
	//同步数据并且显示进度
	public void synDataAndShowWaitUI(){
		circleProgressbar.setVisibility(View.VISIBLE);
		circleProgressbarLayout.setVisibility(View.VISIBLE);
		// A percent left by an earlier sync (100, or below 0 after a failure) is not this one's.
		synPercent = 1;
		
		synAction.startSync();
		
		// Starts the polling loop from a shown percent of 0; each message carries the shown
		// percent in obj.
		Message msg = new Message();
		msg.what = 0;
		msg.obj = 0;
		handler.sendMessage(msg);
	}
	
	//更新缓存中图片文件的大小
	public void updateCache(){
		// Reads the size of the image loader's disk cache directory, which is scaled by 1024
		// before NetDiskAction.formatFileSize turns it into the text for the row at index 4.
		long size = FileUtils.getFileSize(ImageLoader.getInstance().getDiskCache().getDirectory());
		size = size*1024;		
		itemList.get(4).tips = NetDiskAction.formatFileSize(size);
		((SetListAdapter)setListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Last progress received, in whole percent; a value of 0 or less ends the polling as a
	 * failure, and 100 lets the shown percent run up to the end.
	 */
	private int synPercent = 1;
	BroadcastReceiver synPercentReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			float percent = intent.getFloatExtra("Percent", 0);
			// Truncates to a whole percent, so 0.456 becomes 45; a broadcast without the extra
			// reads 0 and ends the loop without the success toast.
			synPercent = (int)(percent*100);
		}
	};
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Each message carries the percent currently shown on the circle.
			int percent = (Integer)msg.obj;
			// Stops when the shown percent reaches 100 or when synPercent is 0 or less; synPercent
			// is set to 1 at each start so the first tick does not end the loop before any
			// broadcast arrives.
			if(percent<100 && synPercent > 0){
				Message msg2 = new Message();
				msg2.what = 0;
				msg2.obj = percent;
				// The shown percent only advances while it lags synPercent, one step per 30 ms
				// tick, so after a broadcast of 1.0 going from 0 to 100 takes 100 ticks, about
				// three seconds; otherwise the same percent is resent and the loop waits.
				if(synPercent > percent){
					circleProgressbar.setPercent(percent);
					percent++;
					msg2.obj = percent;
				}
				handler.sendMessageDelayed(msg2, 30);
			}else
			{
				circleProgressbar.setVisibility(View.GONE);
				circleProgressbarLayout.setVisibility(View.GONE);
				// The circle is hidden on success and failure alike; only a positive synPercent,
				// meaning the loop ended by reaching 100, shows the toast and reloads the sync
				// time into the row at index 3.
				if(synPercent>0){
					AlertUtil.showToast(getActivity(), "同步成功");
					if(setListView!=null && setListView.getAdapter()!=null){
						itemList.get(3).tips = ConfigManager.getConfigValue("Key_Syn_Time");
						((SetListAdapter)setListView.getAdapter()).notifyDataSetChanged();
					}
				}
			}
		};
	};
	
}
