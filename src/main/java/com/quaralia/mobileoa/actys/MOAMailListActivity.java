/*
 * Shows one mail folder as a paged, searchable list with swipe actions, and keeps the list in step
 * with the server. whichSegAction picks the folder: 0 inbox, 1 outbox, 2 task mail, 3 unread. The
 * tab bar, the top-right popup, search and pull-to-refresh all change that state or the keyword
 * and page, then call getEmailListTask. Every request reports back through refresh(), which uses
 * the task id to choose between replacing the list, appending a page, removing a row or marking a
 * row signed. selectedIndex carries the tapped row from the click handler to that reply.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.ActionBarSeg;
import com.quaralia.frame.core.controls.IconClickListener;
import com.quaralia.frame.core.controls.IconPopupWindow;
import com.quaralia.frame.core.controls.ListFootLoadView;
import com.quaralia.frame.core.controls.SegActionListener;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.controls.ViewStateHelper;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.MailActionHelper;
import com.quaralia.mobileoa.action.NetDiskAction;
import com.quaralia.mobileoa.adapter.EmailListAdapter;
import com.quaralia.mobileoa.mail.MailDeleteRequest;
import com.quaralia.mobileoa.mail.MailListRequest;
import com.quaralia.mobileoa.mail.MailSignRequest;
import com.quaralia.mobileoa.model.MOAEmaiListlModel;
import com.google.gson.JsonObject;
import com.swipemenulistview.SwipeMenuListView;
import com.swipemenulistview.SwipeMenu;
import com.swipemenulistview.SwipeMenuCreator;
import com.swipemenulistview.SwipeMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 邮件列表 Activity
 *
 */
public class MOAMailListActivity extends MOABaseActivity implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        ViewStateHelper.SearchListener, SegActionListener,
        MessageDispatcher.MessageListener {
	
    /**
     * 常用的几种boxType 100000 --> 收件箱 100001 --> 发件箱 100002 --> 草稿箱 100003 --> 回收站 1 -->
     * 任务邮件 Mail_GetUnreadList_V6 --> 未读邮件
     */
    public static final String boxType_receive = "100000";
    /**
     * Values sent as MailListRequest.boxType and passed to the adapter as its folder id;
     * getEmailListTask and refresh map whichSegAction 0 to 3 onto the inbox, outbox, task and
     * unread values in that order.
     */
    public static final String boxType_send = "100001";
    public static final String boxType_draft = "100002";
    public static final String boxType_recycle = "100003";
    public static final String boxType_task = "1";
    public static final String boxType_unread = "Mail_GetUnreadList_V6";

    /**
     * Rows per server page; the footer and load-more checks compare the row count against
     * currentPageIndex * pageSize.
     */
    public static final int pageSize = 20;



    // ======邮件列表获取=============================
    private final int GetEmailListTask_ID = 1;
    /**
     * Task ids double as the switch keys in refresh(), so each request must be built with the id
     * whose branch handles its reply.
     */
    private final int GetEmailMoreListTask_ID = 2;
    //========邮件删除===================
    private final int DeleteEmailTask_ID = 3;
    //=======邮件签收==================
    private final int SignEmailTask_ID = 4;

    @InjectView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout mSwipeLayout;
    @InjectView(R.id.lv)
    SwipeMenuListView listView;

    /**
     * The adapter wraps mDatas itself, so the list is changed in place and then
     * notifyDataSetChanged is called, never replaced.
     */
    private EmailListAdapter mAdapter;

    private List<MOAEmaiListlModel> mDatas;

    /**
     * 1-based page of the last list request; reset to 1 before any full reload and raised by one
     * only when scrolling loads more.
     */
    private int currentPageIndex = 1;

    private ViewStateHelper searchBar;
    /**
     * An empty keyword means no search filter, and refresh only shows the empty-search toast when
     * this is non-empty.
     */
    private String keyWord = "";

    private IconPopupWindow popupWindow;

    private ListFootLoadView footLoadView;


    //=======selectd========
    private int whichSegAction = 0;
    /**
     * Row index saved when a delete, sign or open is started, so the reply in refresh() knows
     * which row to change; -1 once handled.
     */
    private int selectedIndex = -1;

    /**
     * 获取邮件列表.
     *
     * @param taskId
     */
    private void getEmailListTask(int taskId) {
    	// Any whichSegAction outside 0 to 3 leaves boxType unset. The page goes out as a string,
    	// so page 2 is sent as "2".
    	MailListRequest request = new MailListRequest(taskId, this);
        if(whichSegAction==0)
        	request.boxType = boxType_receive;
        else if(whichSegAction==1)
        	request.boxType = boxType_send;
        else if(whichSegAction==2)
        	request.boxType = boxType_task;
        else if(whichSegAction==3)
        	request.boxType = boxType_unread;
        request.pageIndex= currentPageIndex+"";
        request.keyWord = keyWord;

        request.start();
    }

    /**
     * Used when the folder changes: it clears the search box and keyword too, unlike
     * pull-to-refresh, which keeps the current keyword.
     */
    private void getNewData(){
        //清除原有的查询条件
        searchBar.reset();
        keyWord = "";
        currentPageIndex = 1;
        getEmailListTask(GetEmailListTask_ID);
    }

    /**
     * The footer added in initView is removed here so it only comes back once a full first page
     * arrives; initView must run first or footLoadView is still null.
     */
    private void initData() {
        mDatas = new ArrayList<MOAEmaiListlModel>();
        mAdapter = new EmailListAdapter(getContext(), mDatas);
        mAdapter.setFolderId(boxType_receive);
        listView.setAdapter(mAdapter);
        listView.removeFooterView(footLoadView);
        showLoading();
        getEmailListTask(GetEmailListTask_ID);
    }

    private void initEvent() {
        // A pull reloads page 1 with the current keyword and folder; refresh() turns the spinner
        // off when the reply comes in.
        mSwipeLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        currentPageIndex = 1;
                        getEmailListTask(GetEmailListTask_ID);
                    }

                });
        listView.setSwipeRefreshLayout(mSwipeLayout);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(final int position, SwipeMenu menu,int index) {
                // Menu item indexes follow the add order in setSwipeMenu: 0 is the sign item, 1
                // the delete item.
                switch (index) {
                    case 0:
                        // 签收
                    	if(whichSegAction == 1){
	                    	// In the outbox the sign item shows who has signed the sent mail,
	                    	// passing its guid under the "MailGuid" key that MOAMailSignActivity
	                    	// reads.
	                    	Intent intent = new Intent(getContext(),MOAMailSignActivity.class);
	                    	intent.putExtra("MailGuid", mDatas.get(position).MAILGUID);
	                    	startActivity(intent);
                    	}else{
                    		// A row whose haveread is already "1" sends no request and only shows
                    		// the success toast; otherwise the row is marked read when the reply
                    		// reaches refresh().
                    		if(!"1".equals(mDatas.get(position).haveread)){
	                    		selectedIndex = position;
	                    		MailSignRequest mailSignRequest = new MailSignRequest(SignEmailTask_ID, MOAMailListActivity.this);
	                    		mailSignRequest.mailGuidList = mDatas.get(position).MAILGUID;
	                    		mailSignRequest.start();
                    		}else{
                    			ToastUtils.show(getContext(), "签收成功");
                    		}
                    	}
                        break;
                    case 1:
                        // 删除
                    	showLoading();
                    	selectedIndex = position;
                    	// The row is removed only in refresh(), after the server replies, using
                    	// selectedIndex saved just above.
                    	MailDeleteRequest mailDeleteRequest = new MailDeleteRequest(DeleteEmailTask_ID, MOAMailListActivity.this);
                    	mailDeleteRequest.mailGuidList = mDatas.get(position).MAILGUID;
                    	mailDeleteRequest.start();
                        break;
                }
            }
        });
    }

    private void initView() {
        // navibar
        getNbBar().nbRight.setImageResource(R.drawable.frm_nav_bulb);
        getNbBar().nbRight.setVisibility(View.VISIBLE);
        // 搜索框
        searchBar = new ViewStateHelper(getRootView(), this);
        // segment
        getNbBar().addNBCustomView(
                new ActionBarSeg(getActivity(), this, new String[]{"收件箱", "发件箱"},
                        R.drawable.frm_nav_tab_bg,0).build());
        // The footer is created here and added, and initData removes it again until refresh()
        // finds a full page.
        footLoadView = new ListFootLoadView(getActivity());
        listView.addFooterView(footLoadView);
        setSwipeMenu();
    }

    /**
     * Swipe Menu
     */
    SwipeMenuCreator creator;
    private void setSwipeMenu(){
        creator= new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Items are cleared first so each call builds exactly two items, sign then delete,
                // whose order fixes the index tested in the menu click handler.
                menu.clearMenuItems();
                // create "sign" item
                SwipeMenuItem signItem = new SwipeMenuItem(
                        getActivity()
                                .getApplicationContext());
                // set item background
                signItem.setBackground(new ColorDrawable(Color.rgb(0xC9,
                        0xC9, 0xCE)));
                // set item width
                signItem.setWidth(NetDiskAction.dpToPx(90,
                        getContext()));
                // set item title
                signItem.setTitle("签收");
                // set item title fontsize
                signItem.setTitleSize(18);
                // set item title font color
                signItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(signItem);
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity()
                                .getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(NetDiskAction.dpToPx(90,
                        getContext()));
                // set item title
                deleteItem.setTitle("删除");
                // set item title fontsize
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the compose screen. The list reloads from the first page, as a full
        // reload replaces the list.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            currentPageIndex = 1;
            getEmailListTask(GetEmailListTask_ID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout is set before the init steps, since they use the list, swipe layout and nav bar;
        // initView also creates the footer and search helper that initData and getNewData use.
        super.onCreate(savedInstanceState);
        setLayout(R.layout.moa_list_layout);
        initView();
        initEvent();
        initData();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view,int index, long id) {
    	// Positions at or past mDatas.size() belong to the load-more footer, so taps on it are
    	// ignored.
    	if (index < mDatas.size()) {
	        selectedIndex = index;
	        Intent intent = new Intent(getContext(),MOAMailDetailActivity.class);
	        intent.putExtra("MAILGUID", mDatas.get(selectedIndex).MAILGUID);
	        // Only outbox mail is opened as outbox; task and unread mail are opened with the inbox
	        // box type.
	        intent.putExtra("boxType", whichSegAction==1?boxType_send:boxType_receive);
	        startActivity(intent);
	        // 修改已读状态，刷新列表
	        mDatas.get(selectedIndex).haveread = "1";
	        mAdapter.notifyDataSetChanged();
	        
    	}

    }
    
    /**
     * 顶部Menu
     */
    @Override
    public void onNBRight() {
        // The popup is cached while open but set to null after any pick, so the next tap rebuilds
        // it from the folder chosen.
        if (popupWindow == null) {
            final String[] titles;
            final int[] imgs;
            // Menu entries depend on the folder: inbox or outbox (0, 1) offers unread and task
            // mail; unread (3) offers inbox, outbox and task; task (2) offers inbox and outbox.
            if(whichSegAction<2){
                titles = new String[]{"写邮件", "未读邮件","任务邮件","收藏夹"};
                imgs = new int[]{R.drawable.moa_email_add_btn,
                        R.drawable.moa_email_unread_btn,R.drawable.moa_email_task_btn,R.drawable.moa_email_collect_btn};
            }else if(whichSegAction>2){
                titles = new String[]{"写邮件", "收件箱","发件箱","任务邮件","收藏夹"};
                imgs = new int[]{R.drawable.moa_email_add_btn,
                        R.drawable.moa_email_inbox_btn,R.drawable.moa_email_outbox_btn,R.drawable.moa_email_task_btn,R.drawable.moa_email_collect_btn};
            }else{
                titles = new String[]{"写邮件", "收件箱","发件箱","收藏夹"};
                imgs = new int[]{R.drawable.moa_email_add_btn,
                        R.drawable.moa_email_inbox_btn,R.drawable.moa_email_outbox_btn,R.drawable.moa_email_collect_btn};
            }

            popupWindow = new IconPopupWindow(getActivity(), getNbBar().nbRight,
                    titles, imgs, new IconClickListener() {
                @Override
                public void iconClick(int index) {
                    // Items are matched by their title text, so the same title must be used in
                    // each titles array.
                    if ("任务邮件".equals(titles[index])) {
                        getNbBar().setNBTitle(titles[index]);
                        whichSegAction = 2;
                        getNewData();
                    } else if ("收件箱".equals(titles[index])) {
                        whichSegAction = 0;
                        getNbBar().nbCustomLayout.setVisibility(View.VISIBLE);
                        getNbBar().nbTitle.setVisibility(View.GONE);
                        ((ActionBarSeg)getNbBar().getNBCustomView()).select(0);
                        getNewData();
                    } else if ("发件箱".equals(titles[index])) {
                        whichSegAction = 1;
                        getNbBar().nbCustomLayout.setVisibility(View.VISIBLE);
                        getNbBar().nbTitle.setVisibility(View.GONE);
                        ((ActionBarSeg)getNbBar().getNBCustomView()).select(1);
                        getNewData();
                    } else if ("写邮件".equals(titles[index])) {
                        Intent intent = new Intent(getContext(),MOAMailEditActivity.class);
                        intent.putExtra("viewtitle", "写邮件");
                        // Request code 1 is what onActivityResult checks to reload after
                        // composing.
                        startActivityForResult(intent, 1);
                    } else if ("未读邮件".equals(titles[index])) {
                        getNbBar().setNBTitle(titles[index]);
                        whichSegAction = 3;
                        getNewData();
                    } else if ("收藏夹".equals(titles[index])) {
                        Intent intent = new Intent(getContext(),MOACollectionActivity.class);
                        startActivity(intent);
                    }
                    popupWindow = null;
                }
            });
            popupWindow.setColumnCount(titles.length);
        }
        popupWindow.show();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when scrolling stops with the last entry visible and the list
        // holds at least a full page per loaded page. For example, on page 1 it needs 20 or more
        // entries; after 20 mails the request asks for page 2.
        boolean canLoadMore = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                (view.getLastVisiblePosition()) == (view.getCount() - 1) && view.getCount() >= currentPageIndex * pageSize;
        if (canLoadMore) {
            currentPageIndex++;
            getEmailListTask(GetEmailMoreListTask_ID);
        }
    }

    @Override
    public void refresh(final int taskId, final Object obj) {
        // 一系列的隐藏效果
        hideLoading();
        // Loading and refresh spinners are stopped for every reply, whatever the task id.
        mSwipeLayout.setRefreshing(false);
        new JsonResultHandler(MOAMailListActivity.this,(JsonObject) obj,new JsonResultHandler.DealCallback(){
            @Override
            public void deal() {
                switch (taskId) {
                    case GetEmailListTask_ID:
                        // 获取邮件列表 业务逻辑.
                        mDatas.clear();
                        // A full reload replaces all rows. If page 1 returns 15 mails, 15 < 1 * 20
                        // and the footer is removed; with 20 it is kept or added back.
                        mDatas.addAll(MailActionHelper.getMailList(obj));

                        if (mDatas.size() < currentPageIndex * pageSize) {
                            if (listView.getFooterViewsCount() > 0) {
                                listView.removeFooterView(footLoadView);
                            }
                        } else {
                            if (listView.getFooterViewsCount() < 1) {
                                listView.addFooterView(footLoadView);
                            }
                        }
                        // The adapter's folder id is set only after the reply, so the rows and
                        // their folder change together.
                        if(whichSegAction==0){
                            mAdapter.setFolderId(boxType_receive);
                        }else if(whichSegAction==1){
                            mAdapter.setFolderId(boxType_send);
                        }else if(whichSegAction==2){
                            mAdapter.setFolderId(boxType_task);
                        }else if(whichSegAction==3){
                            mAdapter.setFolderId(boxType_unread);
                        }
                        mAdapter.notifyDataSetChanged();
                        // Jumps back to the top, since the rows were replaced.
                        listView.setSelection(0);
                        //搜索无结果提醒
                        if (mDatas.size() == 0 && !"".equals(keyWord)) {
                            ToastUtils.show(getContext(), "搜索为空");
                        }
                        break;
                    case GetEmailMoreListTask_ID:
                        // 加载更多邮件 业务逻辑.
                        mDatas.addAll(MailActionHelper.getMailList(obj));

                        // Appended rows are checked against all pages so far: on page 2, 33 rows
                        // is less than 40, so the footer goes; 40 keeps it for another page.
                        if (mDatas.size() < currentPageIndex * pageSize) {
                            if (listView.getFooterViewsCount() > 0) {
                                listView.removeFooterView(footLoadView);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    case DeleteEmailTask_ID:
                    	hideLoading();
                        // 邮件删除
                        mDatas.remove(selectedIndex);
                        mAdapter.notifyDataSetChanged();
                        selectedIndex = -1;
                        ToastUtils.show(getContext(), "删除成功");
                        break;
                    case SignEmailTask_ID:
                        // 邮件签收
                    	mDatas.get(selectedIndex).haveread = "1";
                        mAdapter.notifyDataSetChanged();
                        selectedIndex = -1;
                        ToastUtils.show(getContext(), "签收成功");
                        break;
                    default:
                        break;
                }
            }
        },null,null,null).handle();
        
    }


    @Override
    public void search(String key) {
        // The keyword is trimmed, so a blank entry becomes "" and works as no filter; the search
        // restarts at page 1 in the current folder.
        keyWord = key.trim();
        currentPageIndex = 1;
        showLoading();
        getEmailListTask(GetEmailListTask_ID);
    }

    /**
     * Tab切换
     * */
    @Override
    public void segAction(int index) {
        // Tapping the tab already shown does nothing, so it does not clear the search or reload.
        if(index==whichSegAction)
            return;
        whichSegAction = index;
        getNewData();
    }
}
