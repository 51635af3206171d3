/*
 * Shows the locally stored chat history with one contact or group in pages of itemNums messages,
 * and searches that history by keyword. onCreate sets the layout, then finds the views, then
 * attaches listeners, then loads data; initData opens on the last page. The arrows and the go-to
 * box each end in refreshUI and keep both arrows' enabled state and images in step with pageNum.
 * Search hides the arrows, sets pageNum to 0 as a search-mode marker and starts a background task
 * whose result comes back through refresh. Tapping a search hit jumps to the page holding that
 * message.
 */
package com.quaralia.mobileim.actys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.controls.ViewStateHelper;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileim.adapter.ChatAdapter;
import com.quaralia.mobileim.adapter.ChatMsgAdapter;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.task.ChatMessageLoadTask;
import com.quaralia.mobileoa.actys.MOABaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息记录
 */
public class IMChatRecordActivity extends MOABaseActivity implements
        View.OnClickListener, ViewStateHelper.SearchListener, MessageDispatcher.MessageListener {
    /**
     * Messages currently on screen. The arrow handlers read the msgid of its first and last
     * entries to fetch the neighbouring page, so it must hold the visible page.
     */
    private List<IMChatMsgModel> mDataArrays = new ArrayList<IMChatMsgModel>();
    private String fromSequenceId;
    private String mySequenceId;
    private String fromName;
    private ListView mListView;
    private ImageButton ibLArrows, ibRArrows;
    private ChatAdapter mAdapter;
    /**
     * pageNum is 1-based for real pages, and 0 marks search mode (see search). totalPages is
     * totalNum divided by itemNums, rounded up.
     */
    private int pageNum, totalPages, totalNum;
    private int itemNums = 30;
    private EditText etPageNum;
    private Button btnGotoPage;
    private TextView tvPageNum;
    /**
     * Task id that refresh matches to recognise the search result.
     */
    private int IMRecord_Search_TaskId = 1;
    private String type;
    private LinearLayout llArrows;

    private void initData() {
        mySequenceId = ConfigManager.getConfigValue("MOAConfigKeys_SequenceId");
        fromSequenceId = this.getIntent().getStringExtra("fromSequenceId");
        fromName = this.getIntent().getStringExtra("fromName");
        type = this.getIntent().getStringExtra("type");
        getNbBar().setNBTitle(fromName + "(本地)");

        totalNum = IMDatabase.countMessages(fromSequenceId, type);
        // Ceiling division: 65 messages at 30 per page give (65 + 29) / 30 = 3 pages, the last
        // holding 5. With no messages, totalPages and pageNum are both 0 and the label reads 0/0.
        totalPages = (totalNum + itemNums - 1) / itemNums; // 总页数
        pageNum = totalPages;// 默认显示最后一页内容
        // 显示页码
        tvPageNum.setText(pageNum + "/" + totalPages);

        // With one page or none there is nothing to go back to. The right arrow was already
        // disabled in initView because the screen opens on the last page.
        if (totalNum < 1 || totalPages < 2) {
            ibLArrows
                    .setBackgroundResource(R.drawable.img_im_quickacition_left_unuse);
            ibLArrows.setEnabled(false);
        }
        // 默认进来至最后一页
        mDataArrays = getData();
        mAdapter = new ChatAdapter(this, mDataArrays, mySequenceId);
        mListView.setAdapter(mAdapter);
        // 列表显示到最后一条
        mListView.setSelection(mListView.getCount() - 1);
    }

    private void initEvents() {
        ibLArrows.setOnClickListener(this);
        ibRArrows.setOnClickListener(this);
        btnGotoPage.setOnClickListener(this);
    }

    /**
     * 获取聊天的记录
     */
    public List<IMChatMsgModel> getData() {
        return IMDatabase.getMessagesPage(fromSequenceId, itemNums, pageNum,
                type);
    }

    /**
     * 获取聊天的记录(方法重载)
     *
     * @param msgId  当前记录的本地标识
     * @param direction 标记(0代表获取上一页;1代表获取下一页)
     */
    public List<IMChatMsgModel> getData(String msgId, int direction) {
        // Loads relative to a message id instead of a page number: direction 0 fetches the page
        // before msgId, 1 the page after.
        return IMDatabase.loadMessages(fromSequenceId, itemNums, msgId, direction,
                type);
    }

    /**
     * Must run before initData, which writes to tvPageNum, the arrows and the list.
     */
    public void initView() {
        // 初始化视图引用
        new ViewStateHelper(this.getRootView(), this);
        mListView = (ListView) this.findViewById(R.id.lv);
        ibLArrows = (ImageButton) this.findViewById(R.id.ib_leftArrows);
        ibRArrows = (ImageButton) this.findViewById(R.id.ib_rightArrows);
        llArrows = (LinearLayout) this.findViewById(R.id.ll_arrows);
        btnGotoPage = (Button) this.findViewById(R.id.btn_gotopage);
        etPageNum = (EditText) this.findViewById(R.id.et_pagenum);
        tvPageNum = (TextView) this.findViewById(R.id.tv_pagenum);

        // Disabled from the start because initData opens on the last page.
        ibRArrows.setEnabled(false);
        ibRArrows.setBackgroundResource(R.drawable.img_im_quickacition_right_unuse);
    }

    @Override
    public void onClick(View v) {
        // Both arrows need a non-empty current page, because the next page is fetched relative to
        // its first or last message id, not by pageNum. While search hits are listed mDataArrays
        // is empty, so the arrows do nothing.
        if (v == ibLArrows) {
            if (mDataArrays != null && mDataArrays.size() > 0) {
                pageNum--;
                ibRArrows.setEnabled(true);
                ibRArrows
                        .setBackgroundResource(R.drawable.im_btn_recordbtn3);
                if (pageNum == 1) {
                    ibLArrows.setEnabled(false);
                    ibLArrows
                            .setBackgroundResource(R.drawable.img_im_quickacition_left_unuse);
                } else {
                    ibLArrows.setEnabled(true);
                    ibLArrows.setBackgroundResource(R.drawable.im_btn_recordbtn2);
                }
                // Direction 0 fetches the messages before the current first one. pageNum was
                // already decremented, so refreshUI shows the new number.
                refreshUI(getData(mDataArrays.get(0).msgid, 0));
            }
        } else if (v == ibRArrows) {
            if (mDataArrays != null && mDataArrays.size() > 0) {
                pageNum++;
                ibLArrows.setEnabled(true);
                ibLArrows.setBackgroundResource(R.drawable.im_btn_recordbtn2);

                // 右箭头不可用
                if (pageNum == totalPages) {
                    ibRArrows.setEnabled(false);
                    ibRArrows
                            .setBackgroundResource(R.drawable.img_im_quickacition_right_unuse);
                } else { // 右箭头可用
                    ibRArrows.setEnabled(true);
                    ibRArrows
                            .setBackgroundResource(R.drawable.im_btn_recordbtn3);
                }

                // Direction 1 fetches the messages after the current last one.
                refreshUI(getData(mDataArrays.get(mDataArrays.size() - 1).msgid, 1));
            }
        } else if (v == btnGotoPage) {
            // Only allowed when there are at least two pages. An out-of-range number, or one too
            // long to be an int, leaves the page as it was.
            if (!TextUtils.isEmpty(etPageNum.getText()) && totalPages >= 2) {
                int page;
                try {
                    page = Integer.parseInt(etPageNum.getText().toString());
                } catch (NumberFormatException e) {
                    page = 0;
                }
                // Example with 3 pages: input 4, or a parse failure that becomes 0, is ignored.
                // Input 2 loads page 2 by number and enables both arrows.
                if (page <= totalPages && page > 0) {
                    pageNum = page;
                    refreshUI(getData());
                    if (pageNum == 1) {
                        ibLArrows.setEnabled(false);
                        ibLArrows
                                .setBackgroundResource(R.drawable.img_im_quickacition_left_unuse);
                    } else if (totalPages > 1) {
                        ibLArrows.setEnabled(true);
                        ibLArrows
                                .setBackgroundResource(R.drawable.im_btn_recordbtn2);
                    }

                    if (pageNum == totalPages) {
                        ibRArrows.setEnabled(false);
                        ibRArrows
                                .setBackgroundResource(R.drawable.img_im_quickacition_right_unuse);
                    } else if (pageNum < totalPages && totalPages > 1) {
                        ibRArrows.setEnabled(true);
                        ibRArrows
                                .setBackgroundResource(R.drawable.im_btn_recordbtn3);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up its views.
        setLayout(R.layout.im_record_activity);

        initView();
        initEvents();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.stopVoice();
    }

    @Override
    public void refresh(int TaskID, Object obj) {
        hideLoading();
        // Task completion callback. The loading indicator is hidden for any task id, but only the
        // search task's result is handled, cast to a message list.
        if (TaskID == IMRecord_Search_TaskId) {
            showSearchResultUI((List<IMChatMsgModel>) obj);
        }
    }

    /**
     * 更新UI
     */
    public void refreshUI(List<IMChatMsgModel> chatList) {
        tvPageNum.setText(pageNum + "/" + totalPages);// 显示页码
        // Refills the same list object the current ChatAdapter was built with, instead of
        // reassigning the field, then notifies that adapter.
        mDataArrays.clear();
        mDataArrays.addAll(chatList);
        mAdapter.notifyDataSetChanged();// 通知ListView，数据已发生改变
        mListView.setDivider(null);
        mListView.setSelection(mListView.getCount() - 1);// 列表显示到最后一条
    }

    /**
     * 搜索聊天记录
     */
    @Override
    public void search(String keyword) {
        // A non-empty keyword enters search mode. pageNum 0 flags it, the arrows are hidden, and
        // the task reports back to refresh under IMRecord_Search_TaskId.
        if (keyword.length() != 0) {
            showLoading();
            pageNum = 0;
            llArrows.setVisibility(View.GONE);
            ChatMessageLoadTask chatTask = new ChatMessageLoadTask(
                    IMRecord_Search_TaskId, this);
            // targetId and chatType narrow the search to this chat.
            chatTask.keyword = keyword;
            chatTask.targetId = fromSequenceId;
            chatTask.chatType = type;
            chatTask.start();
        } else if (pageNum < 1) {// 查询条件为空
            pageNum = totalPages;// 默认显示最后一页内容
            // 显示页码
            tvPageNum.setText(pageNum + "/" + totalPages);
            llArrows.setVisibility(View.VISIBLE);

            // 右箭头不可用
            ibRArrows.setEnabled(false);
            ibRArrows
                    .setBackgroundResource(R.drawable.img_im_quickacition_right_unuse);
            // The left arrow is enabled by default, then disabled below when there is at most one
            // page, the same rule initData applies.
            ibLArrows.setEnabled(true);
            ibLArrows.setBackgroundResource(R.drawable.im_btn_recordbtn2);

            if (totalNum < 1 || totalPages < 2) {
                ibLArrows.setEnabled(false);
                ibLArrows
                        .setBackgroundResource(R.drawable.img_im_quickacition_left_unuse);
            }

            mDataArrays.clear();
            mDataArrays.addAll(getData());
            // A new ChatAdapter over the refilled mDataArrays replaces the search adapter.
            mAdapter = new ChatAdapter(this, mDataArrays, mySequenceId);
            mListView.setAdapter(mAdapter);
            mListView.setDivider(null);
            // The search result's item listener goes with the search list.
            mListView.setOnItemClickListener(null);
        }
    }

    /**
     * 显示搜索结果界面
     *
     * @param list 搜索到的聊天记录
     */
    public void showSearchResultUI(final List<IMChatMsgModel> list) {
        // Emptying mDataArrays makes the arrow handlers in onClick do nothing while hits are
        // shown.
        mDataArrays.clear();
        ChatMsgAdapter searchAdapter = new ChatMsgAdapter(this, list, false);
        mListView.setDivider(getResources().getDrawable(R.drawable.img_line));
        mListView.setAdapter(searchAdapter);
        mListView.setSelection(0);
        // This listener serves the search result only: leaving search (a tap here or a cleared
        // keyword) removes it, and the chat adapters set no other listener here.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                llArrows.setVisibility(View.VISIBLE);
                // Worked example: 65 earlier messages at 30 per page give page 65 / 30 + 1 = 3 and
                // row 65 % 30 = 5 on that page. When all messages fit on one page, the count
                // itself is the row.
                int countBefore = IMDatabase.countMessagesBefore(
                        fromSequenceId, list.get(position).msgid);
                pageNum = countBefore / itemNums + 1;// 该条记录所在页码
                int msgIndex = totalNum > itemNums ? (countBefore % itemNums) : countBefore;
                tvPageNum.setText(pageNum + "/" + totalPages);// 显示页码
                // mDataArrays now points at the loaded page, which the new ChatAdapter wraps, so
                // later arrow clicks page relative to it.
                mDataArrays = getData();
                mAdapter = new ChatAdapter(IMChatRecordActivity.this,
                        mDataArrays, mySequenceId);
                mListView.setAdapter(mAdapter);
                mListView.setDivider(null);
                mListView.setSelection(msgIndex);// 列表显示到此条

                // Clears the hits and drops this listener, which leaves search mode with pageNum
                // at least 1.
                list.clear();
                mListView.setOnItemClickListener(null);

                // Both arrows are enabled first, then whichever end of the range is reached
                // switches one off.
                ibRArrows.setEnabled(true);
                ibRArrows.setBackgroundResource(R.drawable.im_btn_recordbtn3);
                ibLArrows.setEnabled(true);
                ibLArrows.setBackgroundResource(R.drawable.im_btn_recordbtn2);

                if (pageNum == totalPages) {
                    ibRArrows.setEnabled(false);
                    ibRArrows
                            .setBackgroundResource(R.drawable.img_im_quickacition_right_unuse);
                }

                if (pageNum == 1) {
                    ibLArrows.setEnabled(false);
                    ibLArrows
                            .setBackgroundResource(R.drawable.img_im_quickacition_left_unuse);
                }

            }
        });
    }
}
