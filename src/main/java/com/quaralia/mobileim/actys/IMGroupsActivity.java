/*
 * Lists groups (stored type "1") and discussion groups (type "2") from the local IMDatabase in two
 * ListViews. A two-segment bar switches which list is visible and sets the type field to match.
 * Tapping an entry first checks that the database still holds that group. If it does,
 * IMChattingActivity opens with the type, id and name; if not, a toast is shown and that list is
 * reloaded. The refresh button runs a sync task, and both lists are reloaded when the result
 * passes checkResult.
 */
package com.quaralia.mobileim.actys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.controls.ActionBarSeg;
import com.quaralia.frame.core.controls.SegActionListener;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.mobileim.adapter.GroupAdapter;
import com.quaralia.mobileim.model.IMGroupInfoModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.task.GroupRoomSyncTask;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.actys.MOABaseActivity;

import java.util.List;

/***
 * 群列表
 */
public class IMGroupsActivity extends MOABaseActivity implements AdapterView.OnItemClickListener, SegActionListener {

    /**
     * Tracks the visible segment: "1" for lv_groups, "2" for lv_rooms. segAction keeps it in step.
     */
    String type = "1";
    @InjectView(R.id.im_group_lv)
    ListView lv_groups;
    @InjectView(R.id.im_room_lv)
    ListView lv_rooms;
    GroupAdapter groupAdapter;
    GroupAdapter roomAdapter;

    List<IMGroupInfoModel> groupList;
    List<IMGroupInfoModel> roomList;

    /**
     * Uses the injected list views, so onCreate calls it after setLayout and initViews.
     */
    private void InitData() {

        groupList = IMDatabase.getGroupsByType("1");

        groupAdapter = new GroupAdapter(this, groupList);
        lv_groups.setAdapter(groupAdapter);

        roomList = IMDatabase.getGroupsByType("2");
        roomAdapter = new GroupAdapter(this, roomList);
        lv_rooms.setAdapter(roomAdapter);


    }

    private void initViews() {

        // 设置顶部切换栏
        getNbBar().addNBCustomView(
                new ActionBarSeg(getActivity(), this,
                        new String[]{"我的群", "讨论组"},
                        R.drawable.frm_nav_tab_bg, 0).build()
        );

        // The screen starts on segment 0, which matches the initial type "1".
        lv_rooms.setVisibility(View.GONE);

        lv_groups.setOnItemClickListener(this);
        lv_rooms.setOnItemClickListener(this);
        getNbBar().nbRight.setImageResource(R.drawable.img_refresh_icon);
        getNbBar().nbRight.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.im_groups_activity);
        initViews();
        InitData();

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean groupExist = false;
        // type picks which list's entry is checked. Only the visible list can be tapped, so it
        // agrees with the parent test below.
        if ("1".equals(type)) {
            groupExist = IMDatabase.hasGroup(groupList.get(position).groupid, type);
        } else {
            groupExist = IMDatabase.hasGroup(roomList.get(position).groupid, type);
        }
        if (groupExist) {
            Intent toChatIntent = new Intent(IMGroupsActivity.this, IMChattingActivity.class);

            toChatIntent.putExtra("type", type);
            if (parent == lv_groups) {
                toChatIntent.putExtra("fromSequenceId", groupList.get(position).groupid);
                toChatIntent.putExtra("fromName", groupList.get(position).groupname);
            } else if (parent == lv_rooms) {
                toChatIntent.putExtra("fromSequenceId", roomList.get(position).groupid);
                toChatIntent.putExtra("fromName", roomList.get(position).groupname);
            }
            startActivity(toChatIntent);
        } else {
            ToastUtils.show(IMGroupsActivity.this, "该群组已被解散!");
            if ("1".equals(type)) {
                // The lists are refilled in place, the same objects the adapters were built with,
                // so notifyDataSetChanged shows the new content.
                groupList.clear();
                groupList.addAll(IMDatabase.getGroupsByType(type));
                groupAdapter.notifyDataSetChanged();
            } else if ("2".equals(type)) {
                roomList.clear();
                roomList.addAll(IMDatabase.getGroupsByType(type));
                roomAdapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onNBRight() {
        super.onNBRight();
        showLoading();
        GroupRoomSyncTask task = new GroupRoomSyncTask();
        // On success both lists are reloaded, whichever segment is showing.
        task.callback = new BaseTask.RequestCallback() {

            @Override
            public void refresh(Object result) {
                hideLoading();
                if (AvatarUrlBuilder.checkResult(result, true, getActivity())) {
                    groupList.clear();
                    groupList.addAll(IMDatabase.getGroupsByType("1"));
                    groupAdapter.notifyDataSetChanged();

                    roomList.clear();
                    roomList.addAll(IMDatabase.getGroupsByType("2"));
                    roomAdapter.notifyDataSetChanged();

                }
            }
        };
        task.start();
    }

    @Override
    public void segAction(int position) {
        // Position 0 is the "我的群" segment; any other position shows discussion groups.
        if (position == 0) {
            type = "1";
            lv_groups.setVisibility(View.VISIBLE);
            lv_rooms.setVisibility(View.GONE);
        } else {
            type = "2";
            lv_groups.setVisibility(View.GONE);
            lv_rooms.setVisibility(View.VISIBLE);
        }
    }
}
