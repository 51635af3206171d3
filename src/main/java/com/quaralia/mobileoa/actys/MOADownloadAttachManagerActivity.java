/*
 * Lists downloaded attachments whose recorded save path still exists on disk. Display names go to
 * the adapter, and the paths go into a parallel list in the same order. When the intent carries a
 * non-empty "from" extra, a tap returns the chosen path as the "path" extra with RESULT_OK and
 * closes the page; otherwise the tap opens the file where it is.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.frame.core.utils.FileOpenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 已下载的附件（下载记录MOA_DownloadRecord中本地仍存在的文件）；
 * 从聊天页面打开（from）时，点击附件把它的路径（path）返回给聊天页面发送，否则打开文件
 */
public class MOADownloadAttachManagerActivity extends MOABaseActivity implements
		AdapterView.OnItemClickListener {
	@InjectView(R.id.lvDownloadAttach)
	ListView listView;
	@InjectView(R.id.tvDownloadAttachEmpty)
	TextView tvEmpty;
	/**
	 * Filled in step with the adapter's name list, so a row position indexes straight into it.
	 */
	List<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_downloadattachmanager_layout);
		getNbBar().setNBTitle("已下载附件");
		List<String> names = new ArrayList<String>();
		try {
			// DISTINCT drops repeated name and path pairs. Rows whose file is gone are skipped for
			// both lists together, so names and paths stay aligned.
			Cursor cursor = DbHelper.getInstance().getReadableDatabase().rawQuery(
					"SELECT DISTINCT FileName, SavePath FROM MOA_DownloadRecord", null);
			while (cursor.moveToNext()) {
				if (new File(cursor.getString(1)).exists()) {
					names.add(cursor.getString(0));
					paths.add(cursor.getString(1));
				}
			}
			cursor.close();
		} catch (SQLiteException e) {
			// 还没有下载过附件，记录表尚未建立
		}
		// The empty view also shows when the query throws and no rows were collected.
		listView.setEmptyView(tvEmpty);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (TextUtils.isEmpty(getIntent().getStringExtra("from"))) {
			FileOpenUtil.openFile(this, new File(paths.get(position)));
			return;
		}
		Intent data = new Intent();
		data.putExtra("path", paths.get(position));
		setResult(RESULT_OK, data);
		finish();
	}
}
