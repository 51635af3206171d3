/*
 * Pages through the info items of the category in the "CategoryGuid" extra, 20 per request, with
 * an optional keyword from search. Page 1 replaces the list and later pages are added to the end.
 * The footer load view also acts as the "more pages" flag. It is attached only after a full page
 * arrives, and the scroll listener requests the next page only while it is attached and the last
 * row is in view.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.ListFootLoadView;
import com.quaralia.frame.core.controls.ViewStateHelper;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.WebInfoHelper;
import com.quaralia.mobileoa.adapter.EmailAdapter;
import com.quaralia.mobileoa.mail.WebInfoSearchTask;
import com.quaralia.mobileoa.model.MOAWebInfoModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 栏目下的信息列表：分页、搜索
 */
public class MOAWebInfoListActivity extends MOABaseActivity implements
		AbsListView.OnScrollListener, ViewStateHelper.SearchListener,
		MessageDispatcher.MessageListener {
	@InjectView(R.id.lv)
	ListView listView;

	ListFootLoadView footLoadView;
	private final int WebInfoSearchTask_ID = 1;
	/**
	 * A response shorter than this means the last page has been reached.
	 */
	public final int PageSize = 20;
	public int PageIndex = 1;
	public String currentKeyword = "";
	private String categoryGuid;
	private List<MOAWebInfoModel> infoList = new ArrayList<MOAWebInfoModel>();
	private EmailAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_webinfolist_layout);
		getNbBar().setNBTitle(getIntent().getStringExtra("viewtitle"));
		categoryGuid = getIntent().getStringExtra("CategoryGuid");
		// Passes this activity as the search listener; the helper instance is not kept.
		new ViewStateHelper(getRootView(), this);

		// 有整页数据时才显示底部的加载更多
		footLoadView = new ListFootLoadView(getActivity());
		// The footer is added before setAdapter and removed right after, because on older Android
		// versions a footer added after setAdapter is not supported; this lets refresh attach it
		// again later.
		listView.addFooterView(footLoadView);
		listView.setOnScrollListener(this);
		adapter = new EmailAdapter(this, infoList);
		listView.setAdapter(adapter);
		listView.removeFooterView(footLoadView);

		showProgress();
		loadPage();
	}

	private void loadPage() {
		WebInfoSearchTask task = new WebInfoSearchTask(WebInfoSearchTask_ID, this);
		task.keyWord = currentKeyword;
		task.categoryGuid = categoryGuid;
		task.currentPageIndex = String.valueOf(PageIndex);
		task.start();
	}

	@OnItemClick(R.id.lv)
	void onInfoClick(int position) {
		// The guard skips the footer row, whose position equals infoList.size().
		if (position < infoList.size()) {
			Intent intent = new Intent(this, MOAWebInfoDetailActivity.class);
			intent.putExtra("InfoGuid", infoList.get(position).InfoGuid);
			startActivity(intent);
		}
	}

	@Override
	public void search(String keyword) {
		// A new search goes back to page 1, so refresh clears the old rows before adding the
		// results.
		PageIndex = 1;
		currentKeyword = keyword;
		showLoading();
		loadPage();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滑动且底部的加载更多可见时取下一页
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1
				&& listView.getFooterViewsCount() == 1) {
			// The index moves forward before the request, and refresh adds to the list because it
			// is no longer 1.
			PageIndex++;
			loadPage();
		}
	}

	@Override
	public void refresh(int taskId, final Object result) {
		hideProgress();
		hideLoading();
		new JsonResultHandler(this, (JsonObject) result,
				new JsonResultHandler.DealCallback() {
					@Override
					public void deal() {
						List<MOAWebInfoModel> list = WebInfoHelper.parseInfoList(result);
						if (PageIndex == 1)
							infoList.clear();
						infoList.addAll(list);
						// Example: a page of 20 keeps the footer, or attaches it if missing; a
						// page of 7 removes it, so scrolling stops requesting more.
						if (list.size() < PageSize) {
							if (listView.getFooterViewsCount() == 1)
								listView.removeFooterView(footLoadView);
						} else if (listView.getFooterViewsCount() == 0) {
							listView.addFooterView(footLoadView);
						}
						adapter.notifyDataSetChanged();
					}
				}, null, null, null).handle();
	}
}
