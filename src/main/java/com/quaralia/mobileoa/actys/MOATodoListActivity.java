/*
 * Lists to-do or done items in two tabs, 20 per page, with search, a category popup, pull to
 * refresh and loading of further pages on scroll. Every request goes through
 * moaTodoAction.requestTodoList with the current keyword, tab and page. The reply, handled in
 * refresh under task id 1, either replaces the list on page 1 or appends to it. The list footer
 * marks that more pages may follow: it is kept after a full page, removed after a short one, and
 * scrolling to it asks for the next page. The loading flag blocks further page loads while a
 * request is out, and a pull made meanwhile is held in refreshAfterLoad until the reply.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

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
import com.quaralia.mobileoa.adapter.TodoListAdapter;
import com.quaralia.mobileoa.action.TodoAction;
import com.quaralia.mobileoa.model.MOATodoHandleModel;
import com.google.gson.JsonObject;

import java.util.List;

public class MOATodoListActivity extends MOABaseActivity implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener,ViewStateHelper.SearchListener, SegActionListener, MessageDispatcher.MessageListener
{
	@InjectView(R.id.lv)
	ListView mlistview;

	ListFootLoadView footLoadView;
	/**
	 * True for the to-do tab, false for the done tab; it is sent with each request and sets the
	 * istodo extra passed to the detail screen.
	 */
	public Boolean IsTodo = true;
	public TodoListAdapter handleAdapter;
	SwipeRefreshLayout mSwipeLayout;
	private final String[] todoTitles = new String[] { "待办", "已办" };
	/**
	 * Also decides whether more pages follow: a reply with fewer items than this ends paging.
	 */
	public final int PageSize = 20;
	public int PageIndex = 1;
	public String currentKeyword = "";
	// A page request is on its way: until its reply comes, scrolling to the end loads no further
	// page and a pull waits for it, so no reply is taken for a page it is not.
	boolean loading = false;
	/**
	 * Set by a pull made while loading; refresh then reloads page 1 once the pending reply has
	 * been handled.
	 */
	boolean refreshAfterLoad = false;
	IconPopupWindow popupWindow;
	TodoAction moaTodoAction; 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the detail screen other than RESULT_CANCELED reloads from page 1 with the
		// current keyword and tab.
		if(resultCode!=RESULT_CANCELED){
			PageIndex = 1;
			loading = true;
			moaTodoAction.requestTodoList(currentKeyword, IsTodo.booleanValue(), PageIndex, PageSize);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TodoAction.saveCustomUrl(this);
		setLayout(R.layout.moa_todolist);
		
		moaTodoAction = new TodoAction(this);
		ActionBarSeg nbSeg = new ActionBarSeg(getActivity(), this, todoTitles, R.drawable.frm_nav_tab_bg, 0);
		getNbBar().addNBCustomView(nbSeg.build());
		showProgress();
		getNbBar().nbRight.setImageResource(R.drawable.frm_nav_bulb);
		getNbBar().nbRight.setVisibility(View.GONE);
		new ViewStateHelper(getRootView(), this);
		mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				if (loading) {
					refreshAfterLoad = true;
					return;
				}
				PageIndex = 1;
				loading = true;
				moaTodoAction.requestTodoList(currentKeyword, IsTodo.booleanValue(), PageIndex, PageSize);
			}
		});
		footLoadView = new ListFootLoadView(getActivity());

		// Adding a footer before setAdapter lets the ListView on older Android versions accept
		// footers added later; it is removed right away so no footer shows until a full page
		// arrives.
		mlistview.addFooterView(footLoadView);
		mlistview.setOnScrollListener(this);
		mlistview.setOnItemClickListener(this);

		handleAdapter = new TodoListAdapter(moaTodoAction.handleList, this);
		mlistview.setAdapter(handleAdapter);
		mlistview.removeFooterView(footLoadView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The footer row's position equals the list size, so this skips taps on it.
		if (position < moaTodoAction.handleList.size())
		{
			MOATodoHandleModel model = moaTodoAction.handleList.get(position);
			// A null or empty value is written back into the model as "0".
			if(model.CanHanle==null||model.CanHanle.equals(""))model.CanHanle = "0";
			// On the to-do tab, "-1" shows the hint and still opens the detail screen, while "0"
			// shows it and stops; on the done tab every item opens.
			if(model.CanHanle.equals("-1" ) ){
				if(IsTodo){ //是待办的提示
					ToastUtils.show(getActivity(), "该待办请在PC端处理!");
				}
			}else{
				if(model.CanHanle.equals("0")){ 
					if(IsTodo){ //是待办的提示
						ToastUtils.show(getActivity(), "该待办请在PC端处理!");
						return;
					}
				}
			}
			Intent intent = new Intent(this, MOATodoDetailActivity.class);
			intent.putExtra("messageitemguid", model.MessageItemGuid);
			intent.putExtra("istodo", IsTodo ? "1" : "0");
			intent.putExtra("CanHanle", model.CanHanle);
			// Request code 23; onActivityResult reloads page 1 when the detail screen returns
			// anything but RESULT_CANCELED.
			startActivityForResult(intent, 23);
		}
	}

	@Override
	public void onNBRight()
	{
		// The popup is built once, on first use, and reused after that.
		if (popupWindow == null)
		{
			String[] text = { "发文", "收文", "审批", "全部" };
			int[] image = { R.drawable.moa_todo_fw, R.drawable.moa_todo_sw, R.drawable.moa_todo_sp,
							R.drawable.moa_todo_other };
			// 初始化popwindow
			popupWindow = new IconPopupWindow(getActivity(), getNbBar().nbRight, text, image, new IconClickListener()
			{

				@Override
				public void iconClick(int which)
				{
					switch (which)
					{
					case 0:
						// The category is kept on moaTodoAction; neither the tab switch nor search
						// here resets it.
						moaTodoAction.category = "fw";
						break;
					case 1:
						moaTodoAction.category = "sw";
						break;
					case 2:
						moaTodoAction.category = "sp";
						break;
					case 3:
						moaTodoAction.category = "";
						break;
					default:
						moaTodoAction.category = "";
						break;
					}
					PageIndex = 1;
					// Changing the category resets to page 1 and clears the keyword, also for later
					// paging.
					currentKeyword = "";
					loading = true;
					moaTodoAction.requestTodoList("", IsTodo.booleanValue(), PageIndex, PageSize);
				}
			});
			popupWindow.setColumnCount(4);
		}
		popupWindow.show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			// 当前状态 停止滑动后，最后一个可见条目索引值
			if (view.getLastVisiblePosition() == view.getCount() - 1 && mlistview.getFooterViewsCount() == 1 && !loading)
			{
				PageIndex++;
				loading = true;
				moaTodoAction.requestTodoList(currentKeyword, IsTodo.booleanValue(), PageIndex, PageSize);
			}
		}
	}

	@Override
	public void refresh(int taskId, final Object data)
	{
		switch (taskId)
		{
		case 1:
			// Cleared before the reply is handled, so a later scroll or pull can start a request
			// even when the reply is an error.
			loading = false;
			mSwipeLayout.setRefreshing(false);
			//取消了进度条
			hideProgress();
			// Ends both the progress shown in onCreate and the loading view shown by search.
			hideLoading();
			new JsonResultHandler(this, (JsonObject)data, new JsonResultHandler.DealCallback()
			{

				@Override
				public void deal()
				{
					List<MOATodoHandleModel> handleList = TodoAction.parseHandleList((JsonObject)data);

					// 第一页时清空列表
					if (PageIndex == 1)
						moaTodoAction.handleList.clear();
					for (MOATodoHandleModel model : handleList)
					{
						moaTodoAction.handleList.add(model);
					}
					// A full page of 20 keeps the footer, so the next scroll asks for the
					// following page even if that page turns out empty; an empty or short reply,
					// for example 13 items, removes the footer and ends paging.
					if (handleList.size() < PageSize)
					{// 如果小于20条
						if(mlistview.getFooterViewsCount()==1){
							mlistview.removeFooterView(footLoadView);
						}
					}else{
						if(mlistview.getFooterViewsCount()==0){
							mlistview.addFooterView(footLoadView);
						}
					}
					handleAdapter.notifyDataSetChanged();
				}
			}, null, null, null).handle();
			// a pull made while this page was on its way reloads page 1 now
			if (refreshAfterLoad) {
				refreshAfterLoad = false;
				PageIndex = 1;
				loading = true;
				moaTodoAction.requestTodoList(currentKeyword, IsTodo.booleanValue(), PageIndex, PageSize);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void search(String keyword)
	{
		PageIndex = 1;
		showLoading();
		currentKeyword = keyword;
		loading = true;
		// The keyword is kept in currentKeyword so that later pages and reloads use it too.
		moaTodoAction.requestTodoList(keyword, IsTodo.booleanValue(), PageIndex, PageSize);
	}

	@Override
	public void segAction(int position)
	{
		// Switching tabs resets to page 1 and clears the keyword, also for later paging.
		if (position == 0)
			IsTodo = true;
		else
			IsTodo = false;
		PageIndex = 1;
		currentKeyword = "";
		loading = true;
		moaTodoAction.requestTodoList("", IsTodo.booleanValue(), PageIndex, PageSize);
	}
}
