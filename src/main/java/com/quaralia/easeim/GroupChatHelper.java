/*
 * Ties the chat SDK to a host activity's lifecycle: onCreate makes sure the SDK is initialised,
 * start and onResume fetch the joined groups from the server, and openGroupChat opens the chat
 * screen for the group at a list position. The fetch result is not returned here; a failure only
 * prints its stack trace.
 */
package com.quaralia.easeim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.ui.GroupChatActivity;
import com.quaralia.easeim.adapter.EMGroupAdapter;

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
		// Each call starts a new thread, so the network request stays off the calling thread.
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
	 * 打开群聊：进入该群组的聊天界面
	 */
	public static void openGroupChat(Activity activity, int position, EMGroupAdapter adapter) {
		EMGroup group = adapter.getItem(position);
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("groupId", group.getGroupId());
		intent.putExtra("groupName", group.getGroupName());
		activity.startActivity(intent);
	}
}
