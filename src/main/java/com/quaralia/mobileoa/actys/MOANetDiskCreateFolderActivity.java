/*
 * Lets the user name a new folder under the parent guid passed in the "parentguid" extra. The
 * nav-bar "保存" button checks the name and calls NetDiskAction.createFolder. A code-3 reply that
 * JsonResultHandler accepts sets RESULT_OK and closes the screen.
 */
package com.quaralia.mobileoa.actys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.NetDiskAction;
import com.google.gson.JsonObject;

public class MOANetDiskCreateFolderActivity extends MOABaseActivity implements
		MessageDispatcher.MessageListener {
	NetDiskAction moaNetDiskAction;
	String parentGuid = "";

	@InjectView(R.id.etFolderName)
	EditText etFolderName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_netdisk_creatfolder_activity);
		// 上级文件夹
		parentGuid = getIntent().getStringExtra("parentguid");

		moaNetDiskAction = new NetDiskAction(this);

		getNbBar().nbRightText.setText("保存");
		getNbBar().nbRightText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onNBRight() {
		super.onNBRight();
		// 取得文件夹的名称
		String foldername = etFolderName.getText().toString().trim()
				.replace("\n", " ");
		// The name is trimmed and its newlines become spaces before the checks. An input of only
		// spaces clears the field and shows a prompt, and 51 or more characters are refused.
		if (foldername.equals("")) {
			etFolderName.setText("");
			ToastUtils.show(getActivity(), "请输入文件夹名称");
		} else if (foldername.length() > 50) {
			ToastUtils.show(getActivity(), "文件夹名称过长");
		} else {
			// 保存要新建的文件夹，并给出提示
			moaNetDiskAction.createFolder(parentGuid, foldername.trim());
		}

	}

	@Override
	public void refresh(int what, Object obj) {
		if (what == 3) {
			new JsonResultHandler(this, (JsonObject) obj,
					new JsonResultHandler.DealCallback() {
						public void deal() {
							// RESULT_OK tells the starting screen that the folder was created.
							setResult(RESULT_OK);
							finish();
						}
					}, null, null, null).handle();
		}
	}
}
