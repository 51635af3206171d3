/*
 * Lists the local files downloaded under one category, lets the user tick several, and passes the
 * ticked ones to a static callback set beforehand. onCreate reads distinct name and save path
 * pairs for the category and keeps only paths whose file still exists. It fills files and the
 * displayed names in step, so list positions match. The right nav button maps checked positions
 * back to files, calls the callback with the static tag, then closes with RESULT_OK.
 */
package com.quaralia.mobileoa.actys;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.frame.core.file.AttachFileModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 附件库中一个分类下已下载的本地文件，多选后交给调用方（checkFileCallBack，带上调用方设置的tag）
 */
public class MOAChooseAttachListActivity extends MOABaseActivity {

	/**
	 * Receives the chosen files both as an ordered list and keyed by their list position.
	 */
	public interface CheckFileCallBack {
		void checkedCallBack(String tag, ArrayList<AttachFileModel> checkedFiles,
				HashMap<Integer, AttachFileModel> checkedFileIndexMap);
	}

	/**
	 * 调用方在打开附件库之前设置
	 */
	public static CheckFileCallBack checkFileCallBack;
	/**
	 * Passed unchanged to the callback so the caller can tell which request the files belong to.
	 */
	public static String tag;

	@InjectView(R.id.lvAttach)
	ListView listView;
	@InjectView(R.id.tvAttachEmpty)
	TextView tvEmpty;
	/**
	 * Parallel to the adapter's names: index i in both lists is the same row, which onNBRight
	 * relies on.
	 */
	List<AttachFileModel> files = new ArrayList<AttachFileModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.moa_chooseattach_layout);
		String category = getIntent().getStringExtra("category");
		getNbBar().setNBTitle(category);
		getNbBar().nbRightText.setText("确定");
		getNbBar().nbRightText.setVisibility(View.VISIBLE);

		List<String> names = new ArrayList<String>();
		Cursor cursor = DbHelper.getInstance().getReadableDatabase().rawQuery(
				"SELECT DISTINCT FileName, SavePath FROM MOA_DownloadRecord WHERE Category = ?",
				new String[] { category });
		while (cursor.moveToNext()) {
			// 本地已删除的文件不再列出
			if (new File(cursor.getString(1)).exists()) {
				// Only filePath is filled in; the file name goes to the display list instead.
				AttachFileModel file = new AttachFileModel();
				file.filePath = cursor.getString(1);
				files.add(file);
				names.add(cursor.getString(0));
			}
		}
		cursor.close();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setEmptyView(tvEmpty);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, names));
	}

	@Override
	public void onNBRight() {
		ArrayList<AttachFileModel> checkedFiles = new ArrayList<AttachFileModel>();
		HashMap<Integer, AttachFileModel> checkedFileIndexMap = new HashMap<Integer, AttachFileModel>();
		// Positions never checked read as false, so unchecked rows are skipped; e.g. with rows 0
		// and 2 ticked, the map gets keys 0 and 2.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < files.size(); i++) {
			if (checked.get(i)) {
				checkedFiles.add(files.get(i));
				checkedFileIndexMap.put(i, files.get(i));
			}
		}
		// With nothing ticked the screen stays open and the callback is not called.
		if (checkedFiles.isEmpty()) {
			ToastUtils.show(this, "请选择附件");
			return;
		}
		checkFileCallBack.checkedCallBack(tag, checkedFiles, checkedFileIndexMap);
		// RESULT_OK tells the category screen that opened this one to close as well.
		setResult(RESULT_OK);
		finish();
	}
}
