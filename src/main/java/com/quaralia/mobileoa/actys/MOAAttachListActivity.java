/*
 * Lists attachments passed in through the Intent and lets the user download and open one by
 * tapping it. Items are maps with AttachFileName, AttachFileSize and AttachDownLoadUrl; the type
 * extra both names the page and becomes the download category. For to-do material with attachtype
 * "1", a long press confirms and starts a DeleteAttachTask whose reply arrives in refresh, and
 * deleteIndex carries the row between the two so it can be removed afterwards.
 */
package com.quaralia.mobileoa.actys;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.utils.DialogUtils;
import com.quaralia.mobileoa.action.FileDownloadAction;
import com.quaralia.mobileoa.mail.DeleteAttachTask;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 附件列表（邮件附件、待办材料）：点击下载并打开；有附件权限(attachtype为"1")的待办长按删除材料
 */
public class MOAAttachListActivity extends MOABaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, MessageDispatcher.MessageListener {

    /**
     * Id passed to DeleteAttachTask; refresh does not look at the id it receives back.
     */
    private static final int DeleteAttachTask_ID = 1;

    @InjectView(R.id.lv)
    ListView lv;

    private List<Map<String, Object>> attachList;
    private SimpleAdapter adapter;
    private String type;
    /**
     * Row awaiting deletion, set just before the task starts and read in refresh.
     */
    private int deleteIndex = -1;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.moa_attachlist_layout);
        type = getIntent().getStringExtra("type");
        getNbBar().setNBTitle("待办".equals(type) ? "材料" : "附件");

        // Cast unchecked from a Serializable extra, so the sender must pass a List of Map<String,
        // Object>; the adapter wraps this same list, so removals from it show after
        // notifyDataSetChanged.
        attachList = (List<Map<String, Object>>) getIntent().getSerializableExtra("attachList");
        adapter = new SimpleAdapter(this, attachList, android.R.layout.simple_list_item_2,
                new String[] { "AttachFileName", "AttachFileSize" }, new int[] { android.R.id.text1, android.R.id.text2 });
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        // The long-click listener is attached only in this case, so other lists have no delete
        // action.
        if ("待办".equals(type) && "1".equals(getIntent().getStringExtra("attachtype"))) {
            lv.setOnItemLongClickListener(this);
        }
    }

    /**
     * 下载并打开附件；相对地址（待办材料）加上OA接口地址
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> attach = attachList.get(position);
        String url = attach.get("AttachDownLoadUrl").toString();
        // Material URLs may be relative: "Upload/a.doc" becomes {OA
        // address}/OAWebService/Upload/a.doc; File.separator is '/' on Android. Anything starting
        // with "http", https included, is used as-is.
        if (!url.startsWith("http")) {
            url = MOABaseInfo.getOAInterfaceURL() + File.separator + "OAWebService/" + url;
        }
        new FileDownloadAction(this).download(url, attach.get("AttachFileName").toString(), type, false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        DialogUtils.showConfirmDialog(this, "删除材料", "确定删除该材料?", true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoading();
                // Set before the task starts so that refresh can read it.
                deleteIndex = position;
                DeleteAttachTask task = new DeleteAttachTask(DeleteAttachTask_ID, MOAAttachListActivity.this);
                task.messageItemGuid = getIntent().getStringExtra("messageitemguid");
                // The row's attachguid is sent as materialInstanceGuid, and messageitemguid comes
                // from the launching Intent.
                task.materialInstanceGuid = attachList.get(position).get("attachguid").toString();
                task.start();
            }
        }, null);
        // Returning true consumes the long press so it is not also handled as a click.
        return true;
    }

    @Override
    public void refresh(int taskId, Object obj) {
        // The loading indicator is hidden before the reply is examined, whatever it holds.
        hideLoading();
        new JsonResultHandler(this, (JsonObject) obj, new JsonResultHandler.DealCallback() {
            @Override
            public void deal() {
                // The row is removed inside the deal callback handed to JsonResultHandler rather
                // than directly in refresh.
                attachList.remove(deleteIndex);
                adapter.notifyDataSetChanged();
                ToastUtils.show(getContext(), "删除成功");
            }
        }, null, null, null).handle();
    }
}
