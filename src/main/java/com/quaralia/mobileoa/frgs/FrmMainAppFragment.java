/*
 * Shows a grid of common apps from a cached list. If the cache file is missing, it is first seeded
 * from the bundled commonapp.json asset; CachedCommonAppLoader then loads the list, which replaces
 * the adapter's rows. A tap starts the activity named by the tapped item's className, and the left
 * navigation image opens the main activity's side menu.
 */
package com.quaralia.mobileoa.frgs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.quaralia.frame.R;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.mobileoa.action.CommonAppCache;
import com.quaralia.mobileoa.actys.MOABaseFragment;
import com.quaralia.mobileoa.actys.MOAMainActivity;
import com.quaralia.mobileoa.adapter.AppIconAdapter;
import com.quaralia.mobileoa.mail.CachedCommonAppLoader;
import com.quaralia.mobileoa.model.MOAAppConfigModel;
import com.quaralia.mobileoa.model.MOACommonAppModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用页签：常用应用九宫格（提示数字按类名从配置读取），点击打开应用的页面
 */
public class FrmMainAppFragment extends MOABaseFragment {
    @InjectView(R.id.frm_mainapp_grid)
    GridView gridView;

    /**
     * The adapter holds this instance, so it is cleared and refilled in place.
     */
    List<MOAAppConfigModel> appList = new ArrayList<MOAAppConfigModel>();
    AppIconAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLayout(R.layout.frm_mainapp_layout);
        getNbBar().setNBTitle("应用");
        // 左侧头像打开侧滑菜单
        getNbBar().nbBack.setImageResource(R.drawable.img_man_head_bg);
        adapter = new AppIconAdapter(appList, getActivity());
        gridView.setAdapter(adapter);
        // Seeding runs before the loader starts, so the cache file already exists by the time the
        // loader runs.
        initCache();
        CachedCommonAppLoader task = new CachedCommonAppLoader();
        task.callback = new BaseTask.RequestCallback() {
            @Override
            public void refresh(Object result) {
                // A null result leaves the grid as it is.
                if (result != null) {
                    appList.clear();
                    appList.addAll(((MOACommonAppModel) result).appList);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        task.start();
    }

    /**
     * 没有常用应用缓存时，以内置的默认应用列表（assets/commonapp.json）作缓存
     */
    void initCache() {
        File cache = new File(CommonAppCache.getCachePath());
        if (cache.exists()) {
            return;
        }
        // Creates any missing parent directories before the file is opened for writing.
        cache.getParentFile().mkdirs();
        try {
            InputStream is = getActivity().getAssets().open("commonapp.json");
            OutputStream os = new FileOutputStream(cache);
            // Copies in chunks of up to 4096 bytes until read returns -1, writing only the len
            // bytes actually read.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示时刷新提示数字
     */
    @Override
    public void onVisible() {
        // Only redraws the cells so the badge numbers the adapter shows are current; the app list
        // itself is not reloaded.
        adapter.notifyDataSetChanged();
    }

    /**
     * The host activity must be MOAMainActivity, or the cast throws.
     */
    @Override
    public void onNBBack() {
        ((MOAMainActivity) getActivity()).displayLeftMenu();
    }

    @OnItemClick(R.id.frm_mainapp_grid)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // setClassName with a Context uses this app's package, so className must be the full name
        // of an activity in it.
        intent.setClassName(getActivity(), appList.get(position).className);
        startActivity(intent);
    }
}
