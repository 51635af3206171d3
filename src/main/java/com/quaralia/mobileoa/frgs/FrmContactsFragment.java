/*
 * Shows a contact directory in one ListView that a segment bar switches between a department tree,
 * a flat person list and, in two messaging modes, a group list. The department tree is browsed one
 * level at a time, and ouGuidCacheList holds the guids of the levels visited, starting with the
 * root entry "", so the back button can step up. The person list is loaded once on a worker
 * thread, sorted, and attached on the UI thread; hasGetUserData and isAllUserData let segAction
 * decide whether to show a spinner or start that load. segAction does nothing until initView has
 * created contactAction.
 */
package com.quaralia.mobileoa.frgs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;

import com.quaralia.easeim.adapter.EMGroupAdapter;
import com.quaralia.easeim.GroupChatHelper;
import com.quaralia.frame.R;
import com.quaralia.frame.actys.common.EpointCommonSearchActivity;
import com.quaralia.frame.core.controls.ActionBarSeg;
import com.quaralia.frame.core.controls.SegActionListener;
import com.quaralia.frame.core.utils.PinyinUtils;
import com.quaralia.frame.core.utils.AlertUtil;
import com.quaralia.mobileim.action.GroupListController;
import com.quaralia.mobileim.adapter.GroupAdapter;
import com.quaralia.mobileim.model.IMGroupInfoModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileoa.adapter.ContactAdapter;
import com.quaralia.mobileoa.adapter.SortAdapter;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.actys.MOABaseFragment;
import com.quaralia.mobileoa.actys.MOAContactsDetailActivity;
import com.quaralia.mobileoa.model.MOASortModel;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.quaralia.mobileoa.utils.PinyinComparator;
import com.quaralia.mobileoa.utils.SideBar;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 通讯录
 * 
 */

public class FrmContactsFragment extends MOABaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, SegActionListener {

	/**
	 * Shared by all tabs; segAction and the load callbacks swap its adapter rather than using
	 * separate lists.
	 */
	@InjectView(R.id.lv)
	ListView lv;

	// 部门/人员切换条
	private String[] titles = new String[] { "部门", "人员" };
	/**
	 * Built in initData; doSearch calls select(0) on it to force the department tab.
	 */
	private ActionBarSeg actionBarSeg;

	/**
	 * 部门数据列表
	 */
	ArrayList<HashMap<String, Object>> data;
	/**
	 * 部门适配器
	 */
	ContactAdapter adapter;
	/**
	 * 联系人按组织浏览的解析类
	 */
	ContactAction contactAction;

	/**
	 * Becomes true on the UI thread only once sortAdapter has been built and the person list is
	 * ready to show.
	 */
	private boolean hasGetUserData;
	/**
	 * Set as soon as getUserInfo starts, so returning to the person tab during the load shows the
	 * spinner instead of starting a second load.
	 */
	private boolean isAllUserData;
	/**
	 * 是否是部门状态
	 */
	private boolean isDept;

	/**
	 * 部门点击缓存
	 */
	ArrayList<String> ouGuidCacheList;

	/**
	 * 用户数据列表
	 */
	private List<MOASortModel> SourceDateList;
	/**
	 * 用户适配器
	 */
	private SortAdapter sortAdapter;
	/**
	 * Enabled only on the group tab when the group adapter is the IM one; segAction disables it on
	 * every other switch.
	 */
	@InjectView(R.id.swipeRefreshLayout)
	SwipeRefreshLayout mSwipeLayout;

	/**
	 * 根据汉语拼音的竖向索引
	 */
	private SideBar sideBar;
	/**
	 * Letter bubble that sideBar shows while the index is touched.
	 */
	private TextView dialog;

	private PinyinComparator pinyinComparator;

	/**
	 * Records that the back button was visible when leaving the department tab, so segAction can
	 * show it again on return.
	 */
	boolean isChangeSegHideBack = false;
	/**
	 * Selected segment index; 2 is the group tab in both group modes, which onItemClick and
	 * refresh test for.
	 */
	private int currentIndex = 0;

	/**
	 * Only created when getWxxType() is 2; segAction uses its null state to choose between the two
	 * group sources.
	 */
	private EMGroupAdapter groupAdapter;
	protected List<EMGroup> grouplist;

	// 有信通群组
	private List<IMGroupInfoModel> imGroupList;
	/**
	 * Drives the IM group list and its pull-to-refresh, and opens a chat for a tapped row.
	 */
	private GroupListController imGroupAction;
	private GroupAdapter imGroupAdapter;

	/**
	 * what 0 comes from a successful group fetch and redraws the group tab; what 1 shows the
	 * fetch-failure toast. A fetch that ends after the fragment left its screen shows nothing.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				refresh();
				break;
			case 1:
				Toast.makeText(getActivity(), R.string.Failed_to_get_group_chat_information, Toast.LENGTH_LONG).show();
			}
		};
	};

	/**
	 * 为ListView填充数据
	 * 
	 * @param users
	 * @return 排序用的人员列表
	 */
	private List<MOASortModel> filledData(ArrayList<HashMap<String, Object>> users) {
		// Each user map must hold non-null DisplayName, UserGuid, OUName, Title and NamePYShou,
		// since toString is called on each value.
		List<MOASortModel> mSortList = new ArrayList<MOASortModel>();

		for (int i = 0; i < users.size(); i++) {
			MOASortModel sortModel = new MOASortModel();
			sortModel.setName(users.get(i).get("DisplayName").toString());
			sortModel.photoUrl = AvatarUrlBuilder.getAvatarUrl(users.get(i).get("UserGuid").toString());
			sortModel.UserGuid = users.get(i).get("UserGuid").toString();
			sortModel.userMap = users.get(i);
			sortModel.setTitle(users.get(i).get("OUName").toString(), users.get(i).get("Title").toString());

			// 姓名拼音首字母
			String namepy = users.get(i).get("NamePYShou").toString();

			if (namepy == null || "".equals(namepy)) {
				sortModel.setSortLetters("#");
			} else {
				// The first character of the initials, upper-cased, picks the index letter: "zs"
				// gives "Z", while an empty value or "1a" gives "#".
				String sortString = namepy.substring(0, 1).toUpperCase();

				// 正则表达式，判断首字母是否是英文字母
				if (sortString.matches("[A-Z]")) {
					sortModel.setSortLetters(sortString.toUpperCase());
				} else {
					sortModel.setSortLetters("#");
				}
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// A row matches if the name contains the filter, or its full pinyin or pinyin initials
		// start with it; an empty filter keeps every row.
		List<MOASortModel> filterDateList = new ArrayList<MOASortModel>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (MOASortModel sortModel : SourceDateList) {
				String name = sortModel.getName();

				if (name.indexOf(filterStr.toString()) != -1 || PinyinUtils.toPinyin(name).startsWith(filterStr.toString())

						|| PinyinUtils.toPinyinInitials(name).startsWith(filterStr.toString())

				) {
					filterDateList.add(sortModel);

				}
			}
		}

		// 根据a-z进行排序
		SourceDateList = filterDateList;
		Collections.sort(SourceDateList, pinyinComparator);

		// The adapter update is posted to the UI thread so this can be called from a worker
		// thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// 根据a-z进行排序源数据
				sortAdapter.updateList(SourceDateList);
				hideLoading();
			}
		});
	}

	private void getUserInfo() {
		// The flags are set before the thread starts, so a tab switch during the load sees the
		// load as in progress.
		hasGetUserData = false;
		isAllUserData = true;

		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<HashMap<String, Object>> data = contactAction.getAllUsers();
				SourceDateList = filledData(data);
				// Sorting by name first and then by the pinyin comparator works because
				// Collections.sort is stable: rows the comparator ranks equal keep the name order
				// from the first pass.
				Collections.sort(SourceDateList, new Comparator<MOASortModel>() {
					@Override
					public int compare(MOASortModel o1, MOASortModel o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
				Collections.sort(SourceDateList, pinyinComparator);

				// The adapter is built on the worker thread, but it is attached only inside
				// lv.post on the UI thread.
				sortAdapter = new SortAdapter(getActivity(), SourceDateList);

				lv.post(new Runnable() {

					@Override
					public void run() {
						hasGetUserData = true;
						hideLoading();
						// It is attached only if the person tab is still showing; otherwise
						// segAction attaches it when that tab is chosen.
						if (!isDept) {
							lv.setAdapter(sortAdapter);
						}
					}
				});
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		// Mode 2 adds a group tab backed by the chat client's group cache; mode 1 adds one backed
		// by local IM groups of types "1" and "2" merged into one list.
		if (MOABaseInfo.getWxxType() == 2) {
			titles = new String[] { "部门", "人员", "群组" };
			// 获取所有群聊
			grouplist = EMClient.getInstance().groupManager().getAllGroups();
			groupAdapter = new EMGroupAdapter(getActivity(), 1, grouplist);
		} else if (MOABaseInfo.getWxxType() == 1) {
			titles = new String[] { "部门", "人员", "群组" };

			imGroupList = IMDatabase.getGroupsByType("1");
			imGroupList.addAll(IMDatabase.getGroupsByType("2"));
			imGroupAdapter = new GroupAdapter(getActivity(), imGroupList);
			imGroupAction = new GroupListController(this, mSwipeLayout, imGroupList, imGroupAdapter);
		}

		// titles must be final before the bar is built, because segAction matches the tab text
		// through titles[index].
		actionBarSeg = new ActionBarSeg(getActivity(), this, titles, R.drawable.frm_nav_tab_bg, 0).build();
		getNbBar().addNBCustomView(actionBarSeg);
		// The department tab is the first one shown.
		isDept = true;
		pinyinComparator = new PinyinComparator();

	}

	private void initView() {
		getNbBar().setNBTitle("通讯录");
		getNbBar().nbBack.setVisibility(View.GONE);
		getNbBar().nbBack.setOnClickListener(this);
		getNbBar().nbRight.setImageResource(R.drawable.img_nav_search2);
		getNbBar().nbRight.setVisibility(View.VISIBLE);

		// The list starts with the root guid "", so a list of one entry means the tree is at its
		// root.
		ouGuidCacheList = new ArrayList<String>();

		lv.setOnItemClickListener(this);
		contactAction = new ContactAction((MOABaseActivity) getActivity());
		ouGuidCacheList.add("");
		// Root departments load synchronously here, before any tab switch can happen.
		data = contactAction.getOuChildren("");

		adapter = new ContactAdapter(data, getActivity());
		lv.setAdapter(adapter);

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		// //设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// the person list is still loading: there is nothing to jump in yet
				if (sortAdapter == null) {
					return;
				}
				// //该字母首次出现的位置
				int position = sortAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					lv.setSelection(position);
				}
			}
		});
	}

	/**
	 * Fetches the joined groups from the server on a worker thread and reports the result to
	 * handler: what 0 on success, what 1 on HyphenateException.
	 */
	private void loadData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
					handler.sendEmptyMessage(0);
				} catch (HyphenateException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	private void refresh() {

		// Only redraws when the group tab is showing, because it replaces the ListView's adapter.
		if (currentIndex == 2) {
			grouplist = EMClient.getInstance().groupManager().getAllGroups();
			groupAdapter = new EMGroupAdapter(getActivity(), 1, grouplist);
			lv.setAdapter(groupAdapter);
			groupAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A blank or whitespace-only key does nothing.
	 */
	void doSearch(String searchString) {

		if (!"".equals(searchString.trim())) {
			try {
				data = contactAction.search(searchString);
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the current list is emptied, so the no-results alert below is shown.
				data.clear();
			}
			if (data.isEmpty()) {
				AlertUtil.showAlert(getActivity(), "没有相关的查询结果");
			}

			// Results are shown on the department tab. The path list is reset to the root and the
			// back button is shown, so back returns to the root tree.
			actionBarSeg.select(0);
			ouGuidCacheList.clear();
			ouGuidCacheList.add("");
			getNbBar().nbBack.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The layout must be set before initView, which looks up views in it.
		setLayout(R.layout.frm_contacts_layout);
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		if (v == getNbBar().nbBack) {
			// At the root, or one level below it, back resets to the root tree and hides itself.
			if (ouGuidCacheList.size() <= 1) {
				ouGuidCacheList.clear();
				getNbBar().nbBack.setVisibility(View.GONE);
				data = contactAction.getOuChildren("");
				adapter.setItems(data);
			} else {
				// Otherwise it drops the current level and reloads its parent, the second-to-last
				// entry: ["", A, B] loads A and leaves ["", A].
				String ouguid = ouGuidCacheList.get(ouGuidCacheList.size() - 2);
				ouGuidCacheList.remove(ouGuidCacheList.size() - 1);
				data = contactAction.getOuChildren(ouguid);
				adapter.setItems(data);
				if ("".equals(ouguid)) {
					getNbBar().nbBack.setVisibility(View.GONE);
				}

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (currentIndex == 2) {
			if (MOABaseInfo.getWxxType() == 2) {
				// 进入群聊
				GroupChatHelper.openGroupChat(getActivity(), position, groupAdapter);
			} else if (MOABaseInfo.getWxxType() == 1) {
				// 有信通群聊
				imGroupAction.openChat(position);
			}
		} else {
			if (isDept) {
				HashMap<String, Object> dataMap = data.get(position);

				// Rows of type "ou" are departments and open one level down. Every other row is a
				// person, whose map is passed to the detail screen.
				if ("ou".equals(dataMap.get("type"))) {
					String OUGuid = dataMap.get("OUGuid").toString();
					ouGuidCacheList.add(OUGuid);
					data = contactAction.getOuChildren(OUGuid);
					adapter.setItems(data);
					getNbBar().nbBack.setVisibility(View.VISIBLE);
				} else {
					Intent intent = new Intent(getActivity(), MOAContactsDetailActivity.class);
					intent.putExtra("userMap", dataMap);
					getActivity().startActivity(intent);
				}
			} else {

				// The position indexes SourceDateList, which must be the same list that
				// sortAdapter shows.
				MOASortModel sortModel = SourceDateList.get(position);

				Intent intent = new Intent(getActivity(), MOAContactsDetailActivity.class);
				intent.putExtra("userMap", sortModel.userMap);
				getActivity().startActivity(intent);

			}
		}
	}

	@Override
	public void onNBRight() {
		// A search result goes to doSearch. Cancelling rebuilds the root department tree and
		// clears the path.
		EpointCommonSearchActivity.commonSearch(getActivity(), "姓名/拼音首字母", new EpointCommonSearchActivity.EpointCommonSearchListener() {
			@Override
			public void searchResult(String searchKey) {
				doSearch(searchKey);

			}

			@Override
			public void searchCancel() {
				data.clear();
				ouGuidCacheList.clear();
				ouGuidCacheList.add("");
				data = contactAction.getOuChildren("");
				adapter.setItems(data);
				getNbBar().nbBack.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// In mode 2 the group list is re-read from the client cache each time the fragment
		// resumes.
		if (MOABaseInfo.getWxxType() == 2) {
			refresh();
		}
	}

	@Override
	public void segAction(int index) {

		// The index is stored before the guard, so a call made before initView still records the
		// tab.
		currentIndex = index;

		if (contactAction == null) {
			return;
		}

		// Pull-to-refresh is turned off first and turned back on only in the IM group branch.
		mSwipeLayout.setEnabled(false);

		if ("人员".equals(titles[index])) {
			getNbBar().nbRight.setVisibility(View.GONE);

			if (getNbBar().nbBack.getVisibility() == View.VISIBLE) {
				isChangeSegHideBack = true;
				getNbBar().nbBack.setVisibility(View.GONE);
			} else {
				isChangeSegHideBack = false;
			}

			sideBar.setVisibility(View.VISIBLE);
			isDept = false;
			// sortAdapter may still be null here; getUserInfo attaches it once the load ends.
			lv.setAdapter(sortAdapter);

			// A load already under way only needs the spinner until it ends. Otherwise the load is
			// started here, the first time the person tab is opened.
			if (isAllUserData) {
				// 已经开始获取所有人的数据了
				if (!hasGetUserData) {
					showLoading();
				}
			} else {
				showLoading();
				getUserInfo();
			}
		} else if (titles[index].equals("部门")) {
			// 部门切换
			getNbBar().nbRight.setVisibility(View.VISIBLE);

			if (isChangeSegHideBack) {
				getNbBar().nbBack.setVisibility(View.VISIBLE);
			}

			sideBar.setVisibility(View.GONE);
			isDept = true;
			// The department adapter is attached again and reloaded from data, the level last
			// shown.
			lv.setAdapter(adapter);
			adapter.setItems(data);
		} else if (titles[index].equals("群组")) {
			// 群组切换
			sideBar.setVisibility(View.GONE);
			getNbBar().nbRight.setVisibility(View.GONE);

			// groupAdapter is non-null only in mode 2: that branch refreshes from the server, and
			// any other mode uses the IM group adapter with pull-to-refresh.
			if (groupAdapter != null) {
				loadData();
				lv.setAdapter(groupAdapter);
			} else {
				mSwipeLayout.setEnabled(true);
				lv.setAdapter(imGroupAdapter);
			}
		}
	}
}
