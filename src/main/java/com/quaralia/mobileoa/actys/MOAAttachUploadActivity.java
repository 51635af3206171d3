/*
 * Collects a list of attachments, each a map with a file name and full path, and hands the whole
 * list back to the caller. onCreate seeds the list from the selectedAttach extra and shows it in a
 * two-line list. The add button opens an action sheet that starts the camera, the gallery or the
 * file chooser under its own request code. onActivityResult turns the path that comes back into a
 * new entry. Tapping an entry asks before removing it, and the right nav button returns the list
 * with RESULT_OK.
 */
package com.quaralia.mobileoa.actys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import butterknife.InjectView;
import butterknife.OnClick;

import com.filechoose.FileChooseActivity;
import com.quaralia.actionsheet.ActionSheet;
import com.quaralia.frame.R;
import com.quaralia.frame.action.config.FrameConfig;
import com.quaralia.frame.core.utils.DialogUtils;
import com.quaralia.frame.core.utils.PhotoSelector;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 添加附件：拍照、相册、本地文件，点击已添加的附件移除；"确定"后以selectedAttach返回全部附件(name、path)
 */
public class MOAAttachUploadActivity extends MOABaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Request codes that send each picker's result to the matching path lookup in
     * onActivityResult, so they must stay distinct.
     */
    private static final int Camera_RC = 0;
    private static final int Gallery_RC = 1;
    private static final int LocalFile_RC = 2;

    @InjectView(R.id.lv)
    ListView lv;

    /**
     * Backs the adapter directly, so every change must be followed by notifyDataSetChanged; each
     * map holds "name" (the file name only) and "path".
     */
    private List<HashMap<String, Object>> attachList = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter adapter;
    /**
     * Kept as a field because onActivityResult reads the camera photo path from this same
     * instance, without using the returned intent.
     */
    private PhotoSelector photoSelector = new PhotoSelector();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.moa_attachupload_layout);
        getNbBar().setNBTitle(getIntent().getStringExtra("viewtitle"));
        getNbBar().nbRightText.setText("确定");
        getNbBar().nbRightText.setVisibility(View.VISIBLE);

        // Entries the caller passed back from an earlier visit are copied in so they are kept and
        // can be removed; with no extra the list starts empty.
        List<HashMap<String, Object>> selected = (List<HashMap<String, Object>>) getIntent()
                .getSerializableExtra("selectedAttach");
        if (selected != null) {
            attachList.addAll(selected);
        }
        // Shows each entry's "name" on the first text line and its "path" on the second.
        adapter = new SimpleAdapter(this, attachList, android.R.layout.simple_list_item_2,
                new String[] { "name", "path" }, new int[] { android.R.id.text1, android.R.id.text2 });
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
    }

    @OnClick(R.id.btnAddAttach)
    public void onClickAddAttach() {
        ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.setCancelButtonTitle("取消");
        actionSheet.addItems("拍照", "相册", "本地文件");
        actionSheet.setItemClickListener(new ActionSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Index 0 is the camera and 1 the gallery; any other index, here only 2, opens the
                // local file chooser with the frame config's rootPath and attachPath.
                if (index == 0) {
                    photoSelector.takePhoto(getActivity(), Camera_RC);
                } else if (index == 1) {
                    photoSelector.pickPhoto(getActivity(), Gallery_RC);
                } else {
                    FileChooseActivity.startForResult(getActivity(), LocalFile_RC,
                            FrameConfig.getInstance().rootPath, FrameConfig.getInstance().attachPath);
                }
            }
        });
        actionSheet.setCancelableOnTouchOutside(true);
        actionSheet.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker adds nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == Camera_RC) {
            path = photoSelector.getCameraPhotoPath();
        } else if (requestCode == Gallery_RC) {
            path = photoSelector.getPhotoPath(getActivity(), data);
        } else if (requestCode == LocalFile_RC) {
            path = data.getStringExtra("path");
        }
        // A null or empty path adds nothing. The name is the last path segment, e.g.
        // /sdcard/a/b.jpg gives b.jpg, and the same file picked twice is added twice.
        if (!TextUtils.isEmpty(path)) {
            HashMap<String, Object> attach = new HashMap<String, Object>();
            attach.put("name", new File(path).getName());
            attach.put("path", path);
            attachList.add(attach);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The tapped position is captured now and used on confirm, and the entry is removed only
        // when the positive button is pressed.
        DialogUtils.showConfirmDialog(this, "移除附件", "确定移除该附件?", true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                attachList.remove(position);
                adapter.notifyDataSetChanged();
            }
        }, null);
    }

    @Override
    public void onNBRight() {
        Intent intent = new Intent();
        // Returns the list under the same key onCreate reads, so the caller can pass it back in to
        // go on editing.
        intent.putExtra("selectedAttach", (Serializable) attachList);
        setResult(RESULT_OK, intent);
        finish();
    }
}
