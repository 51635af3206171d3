/*
 * Lists each distinct download category from MOA_DownloadRecord and opens the file picker for the
 * tapped one with request code 1. When the picker returns RESULT_OK, meaning files were handed to
 * its callback, this screen finishes too, so both close together.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.data.DbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 附件库：按分类列出本地下载记录（MOA_DownloadRecord），点分类进入附件选择；选好后两个页面一起关闭
 */
public class MOAChooseAttachManagerActivity extends MOABaseActivity implements
		AdapterView.OnItemClickListener {
	@InjectView(R.id.lvAttach)
	ListView listView;
	@InjectView(R.id.tvAttachEmpty)
	TextView tvEmpty;
	List<String> categories = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_chooseattach_layout);
		getNbBar().setNBTitle("附件库");
		// If the query throws SQLiteException the list stays empty and the empty view shows.
		try {
			Cursor cursor = DbHelper.getInstance().getReadableDatabase()
					.rawQuery("SELECT DISTINCT Category FROM MOA_DownloadRecord", null);
			while (cursor.moveToNext()) {
				categories.add(cursor.getString(0));
			}
			cursor.close();
		} catch (SQLiteException e) {
			// 还没有下载过附件，记录表尚未建立
		}
		listView.setEmptyView(tvEmpty);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, categories));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, MOAChooseAttachListActivity.class);
		// categories is the adapter's own list, so position indexes it directly.
		intent.putExtra("category", categories.get(position));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 附件已选好并交给调用方
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Reached only when the picker returned RESULT_OK for request 1; backing out of the
			// picker leaves this list open to choose another category.
			finish();
		}
	}
}
