/*
 * Top-level network-disk screen. onCreate requests the root folder list with getFolders(""). The
 * code-1 reply replaces folderLst and builds a new adapter for it, and tapping a row opens
 * MOANetDiskChildFilesActivity with that folder's FolderID.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.adapter.NetDiskFolderAdapter;
import com.quaralia.mobileoa.action.NetDiskAction;
import com.quaralia.mobileoa.model.MOANetDiskFolderInfoModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 网盘
 */
public class MOANetdiskActivity extends MOABaseActivity implements
		AdapterView.OnItemClickListener, MessageDispatcher.MessageListener {
	NetDiskFolderAdapter rootAdapter;
	/**
	 * Reassigned on each code-1 reply, and onItemClick reads it, so row positions match the
	 * adapter built from the same list.
	 */
	List<MOANetDiskFolderInfoModel> folderLst = new ArrayList<MOANetDiskFolderInfoModel>();
	@InjectView(R.id.lvNetDisk)
	ListView listView;
	NetDiskAction moaNetDiskAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_netdisk_layout);

		moaNetDiskAction = new NetDiskAction(this);

		showProgress();

		moaNetDiskAction.getFolders("");

		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 跳转到相应目录查看页面
		MOANetDiskFolderInfoModel currentItem = folderLst.get(position);

		Intent intent = new Intent(getActivity(),
				MOANetDiskChildFilesActivity.class);
		// FolderID becomes RootFolderId in the child screen; values "user" and "myshare" turn on its
		// edit features.
		intent.putExtra("folderid", currentItem.FolderID);

		startActivity(intent);
	}

	@Override
	public void refresh(int what, Object obj) {
		// The progress shown in onCreate is hidden only for this code.
		if (what == 1) {

			hideProgress();
			
			new JsonResultHandler(this, (JsonObject) obj,
					new JsonResultHandler.DealCallback() {
						public void deal() {
							// A new list and a new adapter replace the old ones instead of
							// refilling them in place.
							folderLst = moaNetDiskAction
									.parseFolders((JsonObject) obj);
							rootAdapter = new NetDiskFolderAdapter(
									getActivity(), folderLst);
							listView.setAdapter(rootAdapter);
						}
					}, null, null, null).handle();

		}
	}

}
