package com.quaralia.easeim;

import android.app.Activity;
import android.os.Bundle;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.quaralia.easeim.adapter.EMGroupAdapter;
import com.quaralia.frame.core.controls.ToastUtils;

/**
 * 环信模式下主界面的群聊辅助：初始化SDK，同步所加入的群组
 */
public class GroupChatHelper {

	private Activity activity;

	public GroupChatHelper(Activity activity) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		EaseImManager.getInstance().init(activity);
	}

	/**
	 * 从服务器同步所加入的群组
	 */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
				} catch (HyphenateException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 回到主界面时重新同步群组
	 */
	public void onResume() {
		start();
	}

	public void onStop() {
		// 群组数据由SDK保存，界面不可见时无需处理
	}

	public void onDestroy() {
		activity = null;
	}

	/**
	 * 打开群聊：环信聊天界面不在本应用中，只提示群组名称
	 */
	public static void openGroupChat(Activity activity, int position, EMGroupAdapter adapter) {
		EMGroup group = adapter.getItem(position);
		ToastUtils.show(activity, "暂不支持打开群聊：" + group.getGroupName());
	}
}
