/*
 * Lists web portal categories and lets the user walk down and back up the tree within one screen.
 * The list first comes from a local task, and a network task runs when the local result is empty;
 * both results arrive in refresh, told apart by task id. Tapping a category with children replaces
 * the list in place, tapping a leaf opens MOAWebInfoListActivity, and back moves up the tree
 * before leaving. mDatas is the list shared with the adapter, so it is cleared and refilled rather
 * than reassigned.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.adapter.WebInfoCategoryAdapter;
import com.quaralia.mobileoa.action.WebInfoHelper;
import com.quaralia.mobileoa.mail.WebInfoCategoryTask;
import com.quaralia.mobileoa.model.MOAWebInfoCateGoryModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 门户分类列表
 */
public class MOAWebInfoCategoryActivity extends MOABaseActivity implements
        AdapterView.OnItemClickListener, MessageDispatcher.MessageListener {

    @InjectView(R.id.lv)
    ListView listView;
    private List<MOAWebInfoCateGoryModel> mDatas;
    private WebInfoCategoryAdapter adapter;

    /* 本地获取 */
    private int WebInfoGetCateGoryTree_Local_Task_ID = 2;
    /* 网络获取 */
    private int WebInfoGetCateGoryTreeTask_Net_ID = 1;
    /**
     * null means the root level; onItemClick turns a null parent into "", so onNBBack still walks
     * up instead of closing the screen.
     */
    private String parentCategoryGuid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.moa_webinfocategory_layout);
        getNbBar().nbRight.setImageResource(R.drawable.img_refresh_icon);
        getNbBar().nbRight.setVisibility(View.VISIBLE);

        initData();
    }

    private void initData() {
        if (getIntent().hasExtra("categoryguid")) {
            this.parentCategoryGuid = getIntent().getStringExtra(
                    "categoryguid");
            // An empty extra is folded into null, so it is treated the same as no extra.
            if (TextUtils.isEmpty(this.parentCategoryGuid)) {
                this.parentCategoryGuid = null;
            }
        }
        showProgress();
        mDatas = new ArrayList<MOAWebInfoCateGoryModel>();
        adapter = new WebInfoCategoryAdapter(this, mDatas);
        listView.setAdapter(adapter);
        getCategoryTask(true);
    }

    @Override
    public void onBackPressed() {
        // Hardware back follows the same tree navigation as the nav bar back button.
        onNBBack();
    }

    @Override
    @OnItemClick(R.id.lv)
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // 显示所有门户
        List<MOAWebInfoCateGoryModel> categories = WebInfoHelper
                .queryCategories(mDatas.get(position).CategoryGuid);
        if (categories.isEmpty()) {
            Intent intent = new Intent(getContext(), MOAWebInfoListActivity.class);
            intent.putExtra("viewtitle", mDatas.get(position).CategoryName);
            intent.putExtra("CategoryGuid", mDatas.get(position).CategoryGuid);
            startActivity(intent);
        } else {
            // Stores the tapped item's own parent, which is the level shown before the tap. For
            // example, tapping an item whose parent is "P" stores "P" while the list now holds
            // that item's children.
            parentCategoryGuid = mDatas.get(position).ParentCategoryGuid;
            mDatas.clear();
            mDatas.addAll(categories);

            adapter.notifyDataSetChanged();
            // A null parent becomes "", so onNBBack sees a non-null value and moves up instead of
            // leaving the screen.
            parentCategoryGuid = parentCategoryGuid == null ? ""
                    : parentCategoryGuid;
        }
    }

    @Override
    public void onNBBack() {
        // Walks up only when the list shown is not already the children of parentCategoryGuid.
        // With "P" stored and the tapped item's children shown, the list is refilled with P's
        // children and the field moves to P's parent. If the field is null, or the list is
        // non-empty and its first item already has parent P, back leaves the screen normally.
        if (parentCategoryGuid != null
                && (mDatas == null
                || mDatas.size() <= 0
                || !parentCategoryGuid
                .equals(mDatas.get(0).ParentCategoryGuid))) {
            mDatas.clear();
            mDatas.addAll(WebInfoHelper.queryCategories(parentCategoryGuid));
            adapter.notifyDataSetChanged();
            parentCategoryGuid = WebInfoHelper
                    .queryParentCategory(parentCategoryGuid);
        } else {
            super.onNBBack();
        }
    }

    @Override
    public void onNBRight() {
        showLoading();
        // 进行刷新
        if (mDatas != null && mDatas.size() > 0) {
            getCategoryTask(false, mDatas.get(0).ParentCategoryGuid);
        } else {
            getCategoryTask(false);
        }
    }

    /**
     * fromLocal:是否从本地获取，本地没数据的时候再从网上获取
     * 
     * @see WebInfoCategoryTask
     */
    private void getCategoryTask(boolean fromLocal) {
        getCategoryTask(fromLocal, parentCategoryGuid);
    }

    /**
     * The two task ids let refresh tell local results from network results.
     */
    private void getCategoryTask(boolean fromLocal, String guid) {
        WebInfoCategoryTask task = null;
        if (fromLocal) {
            task = new WebInfoCategoryTask(WebInfoGetCateGoryTree_Local_Task_ID,
                    this);
        } else {
            task = new WebInfoCategoryTask(WebInfoGetCateGoryTreeTask_Net_ID,
                    this);
        }
        // guid is the parent whose children are loaded.
        task.local = fromLocal;
        task.parentGuid = guid;
        task.start();
    }

    @Override
    public void refresh(int taskID, Object obj) {
        if (taskID == WebInfoGetCateGoryTree_Local_Task_ID) {
            mDatas.clear();
            mDatas.addAll((List<MOAWebInfoCateGoryModel>) obj);
            adapter.notifyDataSetInvalidated();
            // An empty local result starts the network task, and the progress indicator stays up
            // until that task answers.
            if (mDatas.isEmpty()) {
                getCategoryTask(false);
            } else {
                hideProgress();
            }
        } else if (WebInfoGetCateGoryTreeTask_Net_ID == taskID) {
            hideProgress();
            hideLoading();
            // Anything other than an ArrayList is cast to a JsonObject response and passed to
            // JsonResultHandler.
            if (obj != null && obj instanceof ArrayList) {
                mDatas.clear();
                mDatas.addAll((List<MOAWebInfoCateGoryModel>) obj);
                adapter.notifyDataSetInvalidated();
            } else {
                new JsonResultHandler(this, (JsonObject) obj, null, null, null,
                        null).handle();
            }
        }
    }
}
