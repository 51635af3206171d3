/*
 * Shows the members of one group or discussion group, chosen by the groupId and type intent
 * extras. The copy stored in IMDatabase is listed at once, then a MemberSyncTask runs. Its refresh
 * callback reloads the list from the database on a true result, or shows a failure toast
 * otherwise. Tapping a member maps the member id to a user guid and looks up that user's details.
 * It then opens the contact detail screen, or asks for a data sync when the lookup comes back
 * empty.
 */
package com.quaralia.mobileim.actys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.quaralia.frame.R;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileim.model.IMGroupMemberModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.task.MemberSyncTask;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.actys.MOAContactsDetailActivity;

import java.util.HashMap;
import java.util.List;

public class IMGroupsMemberActivity extends MOABaseActivity implements
        MessageDispatcher.MessageListener {

    /**
     * 群成员
     */
    @InjectView(R.id.im_lv)
    ListView lv;
    /**
     * 群信息存储表类型("1"是群聊，"2"是讨论组)
     */
    private String type;
    /**
     * 群组ID
     */
    private String groupId;
    /**
     * 群组成员实体类集合
     */
    private List<IMGroupMemberModel> memberList;

    private MyAdapter adapter;

    /**
     * Task id that refresh matches to recognise the member sync result.
     */
    public final int GetGroupMembers_TaskId = 0;

    private void getGroupMembers() {
        MemberSyncTask task = new MemberSyncTask(GetGroupMembers_TaskId, this);
        task.targetId = groupId;
        task.chatType = type;
        task.start();
    }

    private void initData() {
        type = this.getIntent().getStringExtra("type");
        groupId = this.getIntent().getStringExtra("groupId");
        //先读取本地保存的群成员
        memberList = IMDatabase.getGroupMembers(groupId,type);
        adapter = new MyAdapter(this);
        lv.setAdapter(adapter);
        if ("1".equals(type)) {
            getNbBar().setNBTitle("群成员");
        } else if ("2".equals(type)) {
            getNbBar().setNBTitle("讨论组成员");
        }
        //发起同步群人员操作
        getGroupMembers();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.im_currentfriends_activity);
        initData();
    }

    @OnItemClick(R.id.im_lv)
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Member rows carry memberid, but the contact lookup takes a user guid, hence the extra
        // database step.
        String userGuid = IMDatabase.getUserGuid(memberList.get(position).memberid);
        HashMap<String, Object> map = new ContactAction(this)
                .getUserInfo(userGuid);

        if (!map.isEmpty()) {
            Intent toContactDetailIntent = new Intent(getActivity(),
                    MOAContactsDetailActivity.class);
            toContactDetailIntent.putExtra("userMap", map);
            startActivity(toContactDetailIntent);
        } else {
            ToastUtils.show(getContext(), "个人信息异常,请先同步数据!");
        }
    }

    /**
     * Reads the activity's memberList field directly, so a refresh only has to refill that list
     * and notify this adapter.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        ViewHolder holder = null;

        public MyAdapter(Context context) {

            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            return memberList.size();

        }

        @Override
        public Object getItem(int position) {
            return memberList.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row reuses the ViewHolder stored in its tag. A new row is inflated and
            // tagged once.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.im_groups_item_view,
                        null);
                holder.img = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.title = (TextView) convertView
                        .findViewById(R.id.tv_title);
                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }

            holder.img.setBackgroundResource(R.drawable.img_im_person);
            String memberName = memberList.get(position).name;
            String memberType = memberList.get(position).ismanager;
            String name = null;
            // An ismanager value of "1" appends the 管理员 marker, giving "name(管理员)". Any other
            // value, including null, shows the plain name.
            if ("1".equals(memberType)) {
                name = memberName + "(管理员)";
            } else {
                name = memberName;
            }
            holder.title.setText(name);

            return convertView;

        }
    }

    public final class ViewHolder {
        public ImageView img;
        public TextView title;

    }

    @Override
    public void refresh(int TaskID, Object obj) {
        switch (TaskID) {
            case GetGroupMembers_TaskId:
                // obj is cast to Boolean. On true, memberList is refilled in place from the
                // database and the adapter is notified.
                if ((Boolean) obj) {
                    memberList.clear();
                    memberList.addAll(IMDatabase.getGroupMembers(groupId, type));
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtils.show(getContext(), "成员信息刷新失败!");
                }
                break;
        }
    }

}
