/*
 * Manages the user's favorites through background tasks whose results all come back to refresh,
 * told apart by task id. One ListView switches between two adapters: the category list while
 * currentCategory is null, and the paged favorites of the open category otherwise. Both back
 * buttons return from a category to the list before closing. In add mode, tapping a category saves
 * fileinfo into it and closes with RESULT_OK instead of opening it. Favorites load twenty per page
 * as the list scrolls to its end.
 */
package com.quaralia.mobileoa.actys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.InjectView;

import com.quaralia.actionsheet.ActionSheet;
import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.utils.DialogUtils;
import com.quaralia.frame.core.utils.JsonUtil;
import com.quaralia.mobileoa.adapter.FavListAdapter;
import com.quaralia.mobileoa.mail.FavoriteAddCategoryTask;
import com.quaralia.mobileoa.mail.FavoriteAddTask;
import com.quaralia.mobileoa.mail.FavoriteDeleteCategoryTask;
import com.quaralia.mobileoa.mail.FavoriteDeleteTask;
import com.quaralia.mobileoa.mail.FavoriteEditCategoryTask;
import com.quaralia.mobileoa.mail.FavoriteGetCategoryListTask;
import com.quaralia.mobileoa.mail.FavoriteGetListTask;
import com.quaralia.mobileoa.model.MOAFavMoedl;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏夹：先列出收藏目录（新建、长按重命名/删除），点目录列出其中的收藏（点击打开，长按删除）；
 * flag为"2"时为添加收藏：点选目录后把fileinfo收藏到该目录，返回RESULT_OK
 */
public class MOACollectionActivity extends MOABaseActivity implements MessageDispatcher.MessageListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {

	/**
	 * Task ids passed to each task and read back as what in refresh to choose how to handle the
	 * result.
	 */
	private static final int GetCategoryTask_ID = 1;
	private static final int AddCategoryTask_ID = 2;
	private static final int EditCategoryTask_ID = 3;
	private static final int DeleteCategoryTask_ID = 4;
	private static final int GetListTask_ID = 5;
	private static final int DeleteTask_ID = 6;
	private static final int AddTask_ID = 7;
	/**
	 * A page shorter than this ends paging.
	 */
	private static final int PageSize = 20;

	@InjectView(R.id.collection_lv)
	ListView lv;

	/**
	 * 添加收藏模式时要收藏的内容
	 */
	MOAFavMoedl fileInfo;
	boolean isAddMode;

	/**
	 * categories and categoryNames are kept in step so one position indexes both; categories is
	 * replaced on each load, while categoryNames is the adapter's own list and is cleared and
	 * refilled.
	 */
	List<JsonObject> categories = new ArrayList<JsonObject>();
	List<String> categoryNames = new ArrayList<String>();
	ArrayAdapter<String> categoryAdapter;

	/**
	 * 当前打开的目录，为空时显示目录列表
	 */
	JsonObject currentCategory;
	/**
	 * Holds every page loaded so far for the open category and backs favAdapter directly.
	 */
	List<MOAFavMoedl> favs = new ArrayList<MOAFavMoedl>();
	FavListAdapter favAdapter;
	/**
	 * One-based number of the last page requested.
	 */
	int pageIndex;
	boolean hasMore;
	/**
	 * Stops onScroll from starting another page load while one is running; cleared when any task
	 * result arrives.
	 */
	boolean isLoading;
	/**
	 * The favorite whose delete is pending; a later delete replaces it.
	 */
	MOAFavMoedl deletingFav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_collection_layout);
		// Only the exact string "2" selects add mode, and fileInfo is used only in that mode.
		isAddMode = "2".equals(getIntent().getStringExtra("flag"));
		fileInfo = (MOAFavMoedl) getIntent().getSerializableExtra("fileinfo");

		getNbBar().nbRight.setImageResource(R.drawable.moa_add_icon);
		categoryAdapter = new ArrayAdapter<String>(this, R.layout.moa_collection_category_item, categoryNames);
		favAdapter = new FavListAdapter(this, favs);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		lv.setOnScrollListener(this);
		// The category adapter is shown first and stays empty until the result of getCategories
		// arrives.
		showCategories();
		getCategories();
	}

	private void showCategories() {
		// Clearing currentCategory switches clicks, long clicks, paging and back handling to the
		// category list.
		currentCategory = null;
		getNbBar().setNBTitle(isAddMode ? "选择收藏目录" : "收藏夹");
		getNbBar().nbRight.setVisibility(View.VISIBLE);
		lv.setAdapter(categoryAdapter);
	}

	private void getCategories() {
		showLoading();
		new FavoriteGetCategoryListTask(GetCategoryTask_ID, this).start();
	}

	private void openCategory(JsonObject category) {
		currentCategory = category;
		getNbBar().setNBTitle(category.get("CategoryName").getAsString());
		getNbBar().nbRight.setVisibility(View.GONE);
		// Favorites from a previously opened category are dropped and paging restarts at page 1.
		favs.clear();
		lv.setAdapter(favAdapter);
		pageIndex = 1;
		getFavs();
	}

	private void getFavs() {
		isLoading = true;
		showLoading();
		FavoriteGetListTask task = new FavoriteGetListTask(GetListTask_ID, this);
		task.categoryGuid = currentCategory.get("CategoryGuid").getAsString();
		task.pageSize = PageSize;
		task.currentPageIndex = pageIndex;
		task.start();
	}

	/**
	 * 新建目录
	 */
	@Override
	public void onNBRight() {
		// The right button shows only on the category list; the new category is sent with an empty
		// parent guid.
		showNameDialog("新建目录", "", null);
	}

	@Override
	public void onNBBack() {
		if (currentCategory != null) {
			showCategories();
		} else {
			super.onNBBack();
		}
	}

	@Override
	public void onBackPressed() {
		// Routes the hardware back key through the same step-out logic as the nav bar.
		onNBBack();
	}

	/**
	 * 输入目录名称；category为空时新建，否则重命名该目录
	 */
	private void showNameDialog(String title, String name, final JsonObject category) {
		final EditText etName = new EditText(this);
		etName.setSingleLine(true);
		etName.setText(name);
		new AlertDialog.Builder(this).setTitle(title).setView(etName)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The typed name is trimmed before it is sent.
						String newName = etName.getText().toString().trim();
						if (category == null) {
							FavoriteAddCategoryTask task = new FavoriteAddCategoryTask(AddCategoryTask_ID,
									MOACollectionActivity.this);
							task.categoryName = newName;
							task.categoryDesc = "";
							task.parentCategoryGuid = "";
							task.start();
						} else {
							// 其余属性保持原值
							FavoriteEditCategoryTask task = new FavoriteEditCategoryTask(EditCategoryTask_ID,
									MOACollectionActivity.this);
							task.categoryGuid = category.get("CategoryGuid").getAsString();
							task.categoryName = newName;
							task.categoryDesc = category.get("txtCatDes").getAsString();
							task.orderNumber = category.get("OrderNumber").getAsString();
							task.parentCategoryGuid = category.get("ParentCategoryGuid").getAsString();
							task.start();
						}
						// refresh hides the loading dialog when the task answers.
						showLoading();
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (currentCategory == null) {
			JsonObject category = categories.get(position);
			// In add mode a tap saves fileInfo's name, type and relation guid into the tapped
			// category instead of opening it.
			if (isAddMode) {
				FavoriteAddTask task = new FavoriteAddTask(AddTask_ID, this);
				task.categoryGuid = category.get("CategoryGuid").getAsString();
				task.categoryName = category.get("CategoryName").getAsString();
				task.favName = fileInfo.FavName;
				task.favType = fileInfo.FavType;
				task.relationGuid = fileInfo.RelationGuid;
				showLoading();
				task.start();
			} else {
				openCategory(category);
			}
		} else if ("1".equals(favs.get(position).FavType)) {
			// 邮件
			Intent intent = new Intent(this, MOAMailDetailActivity.class);
			// The mail guid is the favorite's RelationGuid; favorites of any other type do nothing
			// when tapped.
			intent.putExtra("MAILGUID", favs.get(position).RelationGuid);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (currentCategory == null) {
			final JsonObject category = categories.get(position);
			ActionSheet actionSheet = new ActionSheet(this);
			actionSheet.setCancelButtonTitle("取消");
			actionSheet.addItems("重命名", "删除");
			actionSheet.setItemClickListener(new ActionSheet.OnItemClickListener() {
				@Override
				public void onItemClick(int index) {
					if (index == 0) {
						showNameDialog("重命名", category.get("CategoryName").getAsString(), category);
					} else {
						// Deleting a category also deletes its favorites, as the prompt says;
						// refresh then reloads the category list.
						DialogUtils.showConfirmDialog(getContext(), "删除目录", "删除目录将同时删除其中的收藏，确定删除?", true,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										FavoriteDeleteCategoryTask task = new FavoriteDeleteCategoryTask(
												DeleteCategoryTask_ID, MOACollectionActivity.this);
										task.categoryGuid = category.get("CategoryGuid").getAsString();
										showLoading();
										task.start();
									}
								}, null);
					}
				}
			});
			actionSheet.show();
		} else {
			final MOAFavMoedl fav = favs.get(position);
			DialogUtils.showConfirmDialog(getContext(), "删除收藏", "确定删除该收藏?", true,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Remembered so refresh knows which row to drop once the server
							// confirms.
							deletingFav = fav;
							FavoriteDeleteTask task = new FavoriteDeleteTask(DeleteTask_ID, MOACollectionActivity.this);
							task.relationGuid = fav.RelationGuid;
							showLoading();
							task.start();
						}
					}, null);
		}
		// Returning true uses up the long press so it does not also count as a click.
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 滚动到底部时加载下一页
		if (currentCategory != null && hasMore && !isLoading && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Loads the next page once the last row is visible, e.g. 20 rows with rows 12 to 19
			// shown gives 12 + 8 >= 20; hasMore and isLoading stop repeat requests while scroll
			// events keep coming.
			pageIndex++;
			getFavs();
		}
	}

	@Override
	public void refresh(final int what, final Object obj) {
		// Loading state is cleared before the result is handled, so it is reset whether or not the
		// handler calls deal.
		hideLoading();
		isLoading = false;
		new JsonResultHandler(this, (JsonObject) obj, new JsonResultHandler.DealCallback() {
			public void deal() {
				JsonObject userArea = ((JsonObject) obj).getAsJsonObject("UserArea");
				if (what == GetCategoryTask_ID) {
					// The category list is replaced and the names are rebuilt in the same order,
					// so positions stay aligned.
					categories = JsonUtil.parseList(userArea.getAsJsonArray("CategoryList"), JsonObject.class,
							"CategoryInfo");
					categoryNames.clear();
					for (JsonObject category : categories) {
						categoryNames.add(category.get("CategoryName").getAsString());
					}
					categoryAdapter.notifyDataSetChanged();
				} else if (what == GetListTask_ID) {
					List<MOAFavMoedl> page = JsonUtil.parseList(userArea.getAsJsonArray("FavList"),
							MOAFavMoedl.class, "FavInfo");
					// A full page of 20 means more may follow; pages of 20 then 7 stop paging
					// after the second, and a last page of exactly 20 leads to one more request
					// that returns nothing.
					hasMore = page.size() == PageSize;
					favs.addAll(page);
					favAdapter.notifyDataSetChanged();
				} else if (what == DeleteTask_ID) {
					favs.remove(deletingFav);
					favAdapter.notifyDataSetChanged();
				} else if (what == AddTask_ID) {
					// Reached only in add mode, since add tasks start only there.
					setResult(RESULT_OK);
					finish();
				} else {
					// 目录新建、重命名、删除后刷新目录
					getCategories();
				}
			}
		}, null, null, null).handle();
	}
}
