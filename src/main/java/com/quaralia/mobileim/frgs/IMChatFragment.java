/*
 * Shows the user's chat sessions, read from IMDatabase and sorted, in a swipe-menu list, and opens
 * a chat screen when a row is tapped. currentMsgList is the one list given to ChatMsgAdapter.
 * Every refresh clears and refills it in place and then notifies the adapter, so the adapter never
 * needs a new list. Swiping a row offers mark-read and delete, and the navigation bar's right
 * button opens a side menu that acts on all sessions at once. Actions that change unread state
 * also refresh the main tab badge through FrmMainTabbarFragment.mainTabbarFragment.
 */
package com.quaralia.mobileim.frgs;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.controls.IconClickListener;
import com.quaralia.frame.core.controls.IMSideMenu;
import com.quaralia.frame.core.utils.DialogUtils;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.mobileim.action.ChatMessageSender;
import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileim.actys.IMChattingActivity;
import com.quaralia.mobileim.adapter.ChatMsgAdapter;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.IMUserHelper;
import com.quaralia.mobileoa.action.NetDiskAction;
import com.quaralia.mobileoa.actys.MOABaseFragment;
import com.quaralia.mobileoa.frgs.FrmMainTabbarFragment;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.swipemenulistview.SwipeMenu;
import com.swipemenulistview.SwipeMenuCreator;
import com.swipemenulistview.SwipeMenuItem;
import com.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IMChatFragment extends MOABaseFragment implements AdapterView.OnItemClickListener {

    @InjectView(R.id.im_lv)
    SwipeMenuListView listView;
    @InjectView(R.id.ll_reconncet)
    LinearLayout llReconncet;

    /**
     * Created in onResume on first show, and created again whenever the hosting activity differs
     * from the adapter's context.
     */
    private ChatMsgAdapter cfAdapter;
    /**
     * Shared with cfAdapter, so change it only in place (clear, addAll, remove) and then call
     * notifyDataSetChanged; never assign a new list.
     */
    private List<IMChatMsgModel> currentMsgList = new ArrayList<IMChatMsgModel>();
    private ChatMessageSender sendMsg;
    /**
     * The signed-in user's id, compared with a personal session's sender or receiver to tell which
     * side is the peer.
     */
    private String mySequenceId;
    private IMSideMenu sideMenu;

    /**
     * The order comes from IMChatMsgModel's own compareTo, which Collections.sort needs it to
     * provide.
     */
    private List<IMChatMsgModel> getData() {
        List<IMChatMsgModel> sessions = IMDatabase.getFriendSessions();
        Collections.sort(sessions);
        return sessions;
    }

    private void initData() {
        sendMsg = new ChatMessageSender(getContext());
        mySequenceId = IMUserHelper.getCurrentUserId();
    }

    private void initEvent() {
        listView.setOnItemClickListener(this);
        // The index passed here follows the order in which initViews adds the items: 0 is the
        // mark-read item and 1 is the delete item.
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                String type = currentMsgList.get(position).chattype;
                String toSequenceId = currentMsgList.get(position).sender_userid;
                String receiverId = currentMsgList.get(position).receiver_userid;
                // For a personal session ("0"), the peer is the receiver when the user is the
                // sender, and the sender otherwise; for example, sender = me and receiver = B
                // gives B. A group session always uses receiver_userid.
                if ("0".equals(type)) {// 如果为个人列表
                    if (mySequenceId.equals(toSequenceId)) {// 自己是发送方时取接收方
                        toSequenceId = receiverId;
                    }
                } else {
                    toSequenceId = receiverId;// 群组会话取接收方
                }
                // Runs before either branch, so deleting a session also marks its messages read
                // first.
                IMChatUtil.markAsRead(currentMsgList.get(position), mySequenceId, sendMsg);
                if (index == 0) {// 标为已读
                    IMDatabase.markMessagesRead(type, toSequenceId);
                } else if (index == 1) {// 删除
                    int result = IMDatabase.deleteFriend(toSequenceId, type);

                    // The row leaves the list only when the delete returns exactly 1; any other
                    // result keeps it visible.
                    if (1 == result) {
                        currentMsgList.remove(position);
                    }
                }
                cfAdapter.notifyDataSetChanged();
                // The badge text is the new unread total turned into a string; for example, 3
                // becomes "3".
                FrmMainTabbarFragment.mainTabbarFragment.changeTips(MOABaseInfo.needWXX(),
                        IMDatabase.countUnreadMessages()+"");
                ChatNotifyHelper.clearNotification(toSequenceId, type,
                        IMChatFragment.this.getContext());
            }
        });
    }

    private void initViews() {
        getNbBar().setNBTitle("微消息");
        getNbBar().nbBack.setVisibility(View.GONE);
        getNbBar().nbRight.setImageResource(R.drawable.frm_nav_bulb);
        getNbBar().nbRight.setVisibility(View.VISIBLE);

        // The list calls this for each row's menu, and clearing first stops items from piling up
        // if the same menu is built again.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                menu.clearMenuItems();

                // set item background
                SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                // Both buttons are 90 dp wide, converted to pixels for the current screen density.
                openItem.setWidth(NetDiskAction.dpToPx(90, IMChatFragment.this.getContext()));
                openItem.setTitle("标为已读");
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(NetDiskAction.dpToPx(90, IMChatFragment.this.getContext()));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews and initEvent work on listView and the navigation bar, so they run after the
        // layout is set.
        setLayout(R.layout.im_currentfriends_activity);
        initViews();
        initEvent();
        initData();
    }

    /**
     * Picks the peer much as the swipe handler does: in a personal session, the sender is the peer
     * when the user is the receiver, and the receiver otherwise; group sessions go to
     * receiver_userid. The peer id, its display name from IMDatabase and the chat type are passed
     * to IMChattingActivity as extras.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IMChatMsgModel session = currentMsgList.get(position);
        String type = session.chattype;
        String toSequenceId;
        if ("0".equals(type)) {// 个人列表
            if (mySequenceId.equals(session.receiver_userid)) {// 自己是接收方时取发送方
                toSequenceId = session.sender_userid;
            } else {
                toSequenceId = session.receiver_userid;
            }
        } else {// 群组会话取接收方
            toSequenceId = session.receiver_userid;
        }

        String fromName = IMDatabase.getChatName(toSequenceId, type);

        Intent chatActivity = new Intent(getContext(), IMChattingActivity.class);
        chatActivity.putExtra("fromSequenceId", toSequenceId);
        chatActivity.putExtra("fromName", fromName);
        chatActivity.putExtra("type", type);
        startActivity(chatActivity);

    }

    @Override
    public void onNBRight() {

        // The side menu is built on the first press and reused after that.
        if (sideMenu == null) {
            // Positions in this array are the i values handled in iconClick below: 0 clears the
            // list, 1 ignores unread, 2 clears records.
            String[] items = new String[] { "清空列表", "忽略未读", "清空记录" };
            int[] icons = new int[] { R.drawable.img_im_clearrecent, R.drawable.img_im_read,
                    R.drawable.img_im_clearsql };
            sideMenu = new IMSideMenu(getActivity(), getNbBar().nbRight, items, icons, new IconClickListener() {
                @Override
                public void iconClick(int i) {
                    switch (i) {
                        case 0:// 清空列表
                            DialogUtils.showConfirmDialog(getContext(), "清空消息列表", "清空消息列表后聊天记录依然保存,确定清空？", true,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Unread messages are marked read before the rows are
                                            // dropped, since currentMsgList is empty afterwards.
                                            IMChatUtil.markAllAsRead(currentMsgList, mySequenceId, sendMsg);
                                            // Passes null for both id and type; the lines after it
                                            // then empty the shown list and blank the badge.
                                            IMDatabase.deleteFriend(null, null);
                                            FrmMainTabbarFragment.mainTabbarFragment.changeTips(MOABaseInfo.needWXX()
                                                    , "");
                                            currentMsgList.clear();
                                            cfAdapter.notifyDataSetChanged();
                                        }
                                    }, null);
                            break;
                        case 1:// 忽略未读
                            // Unlike the other two items, this one runs at once with no confirm
                            // dialog and keeps every row in the list.
                            IMChatUtil.markAllAsRead(currentMsgList, mySequenceId, sendMsg);
                            IMDatabase.markAllMessagesShown();
                            cfAdapter.notifyDataSetChanged();
                            FrmMainTabbarFragment.mainTabbarFragment.changeTips(MOABaseInfo.needWXX(), "");
                            ChatNotifyHelper.clearAllNotifications(getContext());
                            break;
                        case 2:// 清空记录
                            DialogUtils.showConfirmDialog(getContext(), "清空聊天记录", "聊天记录清空后无法恢复,确定清空所有聊天记录？", true,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            IMChatUtil.markAllAsRead(currentMsgList, mySequenceId, sendMsg);
                                            // Everything is cleared in the database after the
                                            // remaining unread messages are marked read, and the
                                            // badge is then blanked.
                                            IMDatabase.clearAll();
                                            FrmMainTabbarFragment.mainTabbarFragment.changeTips(MOABaseInfo.needWXX()
                                                    , "");
                                            currentMsgList.clear();
                                            cfAdapter.notifyDataSetChanged();
                                        }
                                    }, null);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        sideMenu.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in the chat screen show when the user comes
        // back.
        currentMsgList.clear();
        currentMsgList.addAll(getData());
        // Comparing the adapter's context with getActivity catches a fragment attached to a new
        // activity, where the old adapter would still hold the previous one.
        if (cfAdapter == null || getActivity() != cfAdapter.getContext()) {
            cfAdapter = new ChatMsgAdapter(getActivity(), currentMsgList, true);
            listView.setAdapter(cfAdapter);
        } else {
            cfAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 收到消息回调
     */
    public void receiveMessageAction(String account) {
        // Before the first onResume cfAdapter is null, so incoming messages are skipped until the
        // list has been shown; onResume loads them anyway.
        if (currentMsgList != null && cfAdapter != null){
            currentMsgList.clear();
            currentMsgList.addAll(getData());
            cfAdapter.notifyDataSetChanged();
        }
    }
}
