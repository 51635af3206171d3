/*
 * Wires a group list screen to a server sync. Pull-to-refresh runs a GroupRoomSyncTask; if
 * AvatarUrlBuilder.checkResult accepts the result, the caller's list is reloaded from IMDatabase,
 * type "1" groups first and then type "2", and the adapter is redrawn. The constructor keeps the
 * caller's list and adapter, so both the refresh and openChat change the caller's data in place.
 */
package com.quaralia.mobileim.action;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.BaseAdapter;

import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.BaseTask.RequestCallback;
import com.quaralia.mobileim.actys.IMChattingActivity;
import com.quaralia.mobileim.model.IMGroupInfoModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.task.GroupRoomSyncTask;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.actys.MOABaseFragment;

import java.util.List;

public class GroupListController {

	private Context context;
	private List<IMGroupInfoModel> groups;
	private BaseAdapter adapter;

	/**
	 * groupList is raw-typed, but its elements must be IMGroupInfoModel because openChat reads
	 * them through the typed groups field.
	 */
	public GroupListController(final MOABaseFragment fragment,
			final SwipeRefreshLayout refreshLayout,
			final List groupList, final BaseAdapter listAdapter) {
		context = fragment.getActivity();
		groups = groupList;
		adapter = listAdapter;

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				GroupRoomSyncTask task = new GroupRoomSyncTask();
				task.callback = new RequestCallback() {
					@Override
					public void refresh(Object data) {
						refreshLayout.setRefreshing(false);
						if (AvatarUrlBuilder.checkResult(data, true, fragment.getActivity())){
							// The list is cleared and refilled in place, not replaced, so the
							// groups field and the adapter keep sharing the same list.
							groupList.clear();
							groupList.addAll(IMDatabase.getGroupsByType("1"));
							groupList.addAll(IMDatabase.getGroupsByType("2"));
							listAdapter.notifyDataSetChanged();
						}
					}
				};
				task.start();
			}
		});
	}

	/**
	 * Runs the same sync without touching any list; only the result check runs on completion.
	 */
	public static void refreshGroups(final Context context) {
		GroupRoomSyncTask task = new GroupRoomSyncTask();
		task.callback = new RequestCallback() {
			@Override
			public void refresh(Object data) {
				AvatarUrlBuilder.checkResult(data, true, context);
			}
		};
		task.start();
	}

	public void openChat(int position) {
		IMGroupInfoModel item = groups.get(position);
		String type = item.type;
		// A group that is no longer stored locally is not opened; its row is removed instead,
		// which shifts later rows down by one position.
		if (IMDatabase.hasGroup(item.groupid, type)) {
			Intent intent = new Intent(context, IMChattingActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("fromSequenceId", item.groupid);
			intent.putExtra("fromName", item.groupname);
			context.startActivity(intent);
		} else {
			ToastUtils.show(context, "该群组已被解散");
			groups.remove(position);
			adapter.notifyDataSetChanged();
		}
	}
}
