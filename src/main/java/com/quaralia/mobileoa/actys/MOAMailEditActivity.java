/*
 * Lets the user compose and send a mail, either new or as a reply or forward built from a
 * MOAEmailDetailModel passed in the launch intent. onCreate fills the screen, the pickers keep
 * receiverObject and ccObject in step with the two recipient fields, and the attachment screen
 * returns the newly added files. The right navigation button validates input and then either sends
 * at once or first runs UploadAttachTask. Both tasks report back through refresh: a successful
 * upload chains into sendMailTask, and the send result closes the screen. OutboxGuid is created
 * once per screen and given to both the upload and the send request.
 */
package com.quaralia.mobileoa.actys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.action.MailActionHelper;
import com.quaralia.mobileoa.mail.MailSendRequest;
import com.quaralia.mobileoa.mail.UploadAttachTask;
import com.quaralia.mobileoa.model.MOAEmailAttachModel;
import com.quaralia.mobileoa.model.MOAEmailDetailModel;
import com.quaralia.mobileoa.model.MOAUserModel;
import com.quaralia.mobileoa.utils.EpointEditTextView;
import com.google.gson.JsonObject;
import com.zcw.togglebutton.ToggleButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 邮件编辑
 */
public class MOAMailEditActivity extends MOABaseActivity implements MessageDispatcher.MessageListener, MOAChoosePersonActivity.CheckCallBack, EpointEditTextView.EpointEditTextCallBack {

    /**
     * 发送邮件TaskID
     */
    private static final int SendEmailTask_ID = 1;
    /**
     * 附件上传TaskID
     */
    private static final int UploadAttchTask_ID = 2;

    /**
     * Tag passed to choosePerson for the CC picker; checkedCallBack compares it to tell which
     * field the selection belongs to.
     */
    private static final String CCTag = "CCTag";

    private static final String ReceiverTag = "ReceiverTag";

    @InjectView(R.id.etReceiver)
    EpointEditTextView etReceiver;

    @InjectView(R.id.etCC)
    EpointEditTextView etCC;

    @InjectView(R.id.etSubject)
    EditText etSubject;

    @InjectView(R.id.etContent)
    EditText etContent;

    @InjectView(R.id.tbNotice)
    ToggleButton tbNotice;

    @InjectView(R.id.tvAddAttachTips)
    TextView tvAddAttachTips;

    /**
     * 是否通知
     */
    private boolean isNotice = false;

    /**
     * 编辑页当前添加的附件列表
     */
    private List<HashMap<String, Object>> addNewAttchList = new ArrayList<>();
    /**
     * 转发邮件时原附件列表
     */
    private List<MOAEmailAttachModel> attachList;

    /**
     * 发送邮件Guid
     */
    private String OutboxGuid = "";

    /**
     * 用于保存收件人数据
     */
    private HashMap<String, Object> receiverObject = new HashMap<>();

    /**
     * 用于保存抄送人数据
     */
    private HashMap<String, Object> ccObject = new HashMap<>();

    /**
     * Reads the launch extras and pre-fills subject, recipient or forwarded attachments; it only
     * sets values, so it runs after setLayout and initViews in onCreate.
     */
    private void initData()
    {
        // A fresh random id per screen instance, later used as both the upload's clientGuid and
        // the send request's outboxGuid.
        OutboxGuid = UUID.randomUUID().toString();

        String viewTitle = getIntent().getStringExtra("viewtitle");
        MOAEmailDetailModel detailModel = (MOAEmailDetailModel) getIntent().getSerializableExtra("detailInfo");
        // With no detailInfo extra the screen stays a blank new mail.
        if (detailModel != null) {
            // 设置主题
            String subjectStr = detailModel.Subject;
            if (TextUtils.isEmpty(subjectStr)) {
                subjectStr = "";
            }
            else {
                // The title is used as a prefix, e.g. view title T and subject "Budget" give
                // "T:Budget"; an empty original subject stays empty with no prefix.
                subjectStr = viewTitle + ":" + detailModel.Subject;
            }
            etSubject.setText(subjectStr);
            // A forward keeps the original attachments but no recipient; any other title pre-fills
            // the original sender as recipient.
            if ("转发".equals(viewTitle)) {
                // 转发邮件时的原附件
                if (detailModel.attachList != null && detailModel.attachList.size() > 0) {
                    attachList = detailModel.attachList;
                    tvAddAttachTips.setText(attachList.size() + "");
                    tvAddAttachTips.setVisibility(View.VISIBLE);
                }
            }
            else {
                // 设置收件人
                ArrayList<String> displayNameList = new ArrayList<>();
                displayNameList.add(detailModel.FROMDISPNAME);

                ArrayList<String> GuidList = new ArrayList<>();
                GuidList.add(detailModel.FromUserGuid);

                ArrayList<String> DpList = new ArrayList<>();
                // The sender's department is unknown here, so an empty entry keeps all three lists
                // at one entry each.
                DpList.add("");

                etReceiver.setUsers(displayNameList, GuidList, DpList);

                // 初始化收件人对象用于后续更删
                ContactAction action = new ContactAction(this);
                // Stores the sender's user info under their GUID so the picker opens with the
                // sender already selected.
                HashMap<String, Object> hashMap = action.getUserInfo(detailModel.FromUserGuid);
                receiverObject.put(detailModel.FromUserGuid, hashMap);
            }
        }
    }

    private void initViews()
    {
        getNbBar().nbRightText.setText("发送");
        getNbBar().nbRightText.setVisibility(View.VISIBLE);

        tbNotice.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                isNotice = on;
            }
        });
        // Both recipient fields start hidden; initViews only sets visibility and leaves their
        // content to initData.
        etReceiver.setVisible(false);
        etCC.setVisible(false);
    }

    /**
     * 发送邮件
     */
    private void sendMailTask()
    {
        MailSendRequest request = new MailSendRequest(SendEmailTask_ID, this);
        // The notice flag is sent as the strings "1" or "0", taken from the toggle's last state.
        request.notice = isNotice ? "1" : "0";

        // GUIDs are joined with a trailing separator, e.g. g1 and g2 become "g1;g2;"; no selection
        // gives "".
        String stringCC = "";
        if (etCC.getGuidList() != null) {
            for (String cc : etCC.getGuidList()) {
                stringCC += cc + ";";
            }
        }

        String stringReceiver = "";
        if (etReceiver.getGuidList() != null) {
            for (String recevier : etReceiver.getGuidList()) {
                stringReceiver += recevier + ";";
            }
        }

        String emailContent = etContent.getText().toString();

        // The detail model is read again from the intent rather than kept from initData.
        MOAEmailDetailModel moaEmailDetailModel = (MOAEmailDetailModel) getIntent().getSerializableExtra("detailInfo");
        if (moaEmailDetailModel != null) {
            String title = getIntent().getStringExtra("viewtitle");
            if ("转发".equals(title) || "回复".equals(title)) {
                String content = "";
                content += "原始邮件:\n\n";
                content += "发件人：" + moaEmailDetailModel.FROMDISPNAME + "\n\n";
                content += "发件时间：" + moaEmailDetailModel.SENDTIME + "\n\n";
                content += "主题：" + moaEmailDetailModel.Subject + "\n\n";
                // Reply and forward append a header with sender, time and subject plus the
                // original body, after the user's own text; all of it is plain text with line
                // breaks, as the detail screen shows a mail. Other titles send the typed text as is.
                content = emailContent + "\n\n\n" + content + moaEmailDetailModel.MailContent;
                emailContent = content;
            }
        }
        // The subject is sent as typed, while onNBRight only checks that its trimmed form is not
        // empty.
        request.content = emailContent;
        request.ccGuids = stringCC;
        request.receiverGuids = stringReceiver;
        request.subject = etSubject.getText().toString();
        request.outboxGuid = OutboxGuid;

        request.start();
    }

    /**
     * Called by the person picker; the tag says which field to replace, and both the map and the
     * field are replaced wholly rather than merged.
     */
    @Override
    public void checkedCallBack(String tag, ArrayList<MOAUserModel> selectedItems, HashMap<String, Object> hashMap)
    {
        ArrayList<String> displayNameList = new ArrayList<>();
        ArrayList<String> GuidList = new ArrayList<>();
        ArrayList<String> DPList = new ArrayList<>();
        // Names, GUIDs and department GUIDs are built in the same order so index i describes the
        // same user in each list.
        for (MOAUserModel model : selectedItems) {
            GuidList.add(model.UserGuid);
            displayNameList.add(model.DisplayName);
            DPList.add(model.OUGuid);
        }

        if (ReceiverTag.equals(tag)) {
            receiverObject.clear();
            receiverObject.putAll(hashMap);
            etReceiver.setUsers(displayNameList, GuidList, DPList);
        }
        else if (CCTag.equals(tag)) {
            ccObject.clear();
            ccObject.putAll(hashMap);
            etCC.setUsers(displayNameList, GuidList, DPList);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one used by onClickAddAttach; a cancelled result leaves the
        // current list untouched.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // 更新添加的附件
            addNewAttchList.clear();
            // The returned list replaces the previous selection, because the attachment screen is
            // given the current list and returns the full new one.
            addNewAttchList.addAll((List<HashMap<String, Object>>) data.getSerializableExtra("selectedAttach"));

            // The badge counts forwarded and new attachments together, e.g. 2 forwarded plus 1 new
            // shows "3"; a total of 0 hides it.
            int num = 0;
            num += attachList == null ? 0 : attachList.size();
            num += addNewAttchList.size();

            if (num > 0) {
                tvAddAttachTips.setText(num + "");
                tvAddAttachTips.setVisibility(View.VISIBLE);
            }
            else {
                tvAddAttachTips.setVisibility(View.GONE);
            }
        }
    }

    @OnClick(R.id.llAddAttach)
    public void onClickAddAttach()
    {
        Intent intent = new Intent(getContext(), MOAAttachUploadActivity.class);
        intent.putExtra("viewtitle", "附件");
        // Passes the current selection so the attachment screen can show and edit it.
        intent.putExtra("selectedAttach", (Serializable) addNewAttchList);
        startActivityForResult(intent, 0);
    }

    @OnClick(R.id.rlCC)
    public void onClickChooseCC()
    {
        // Brings ccObject in line with the field before the picker opens, so users removed in the
        // field are not shown as selected.
        ccObject = MailActionHelper.syncSelectedUsers(etCC, ccObject);
        MailActionHelper.choosePerson(getActivity(), CCTag, ccObject, MOAMailEditActivity.this);
        // Runs right after choosePerson returns.
        MailActionHelper.updateEditText(getActivity(), etCC);
    }

    @OnClick(R.id.rlReceiver)
    public void onClickChooseReceiver()
    {
        // Same sync as for CC, so the receiver picker starts from what the field currently shows.
        receiverObject = MailActionHelper.syncSelectedUsers(etReceiver, receiverObject);
        MailActionHelper.choosePerson(getActivity(), ReceiverTag, receiverObject, MOAMailEditActivity.this);
        MailActionHelper.updateEditText(getActivity(), etReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.moa_emailedit_layout);
        // The navigation bar and toggle are set up before initData fills in the fields.
        initViews();
        initData();
    }

    @Override
    public void onNBRight()
    {
        // Checks run in order, receiver then subject, and each failure shows a toast and returns
        // before showLoading, so no loading state is left open.
        if (etReceiver.getGuidList() == null || etReceiver.getGuidList().size() == 0) {
            ToastUtils.show(getContext(), "请选择收件人!");
            return;
        }

        if (etSubject.getText().toString().trim().isEmpty()) {
            ToastUtils.show(getContext(), "主题不能为空!");
            return;
        }
        // 发送邮件
        showLoading();
        // 无附件时
        if ((addNewAttchList.size() == 0) && (attachList == null || attachList.size() == 0)) {
            // With no attachments of either kind the mail is sent directly; otherwise sending
            // waits for the upload result in refresh.
            sendMailTask();
        }
        else {
            uploadAttchTask();
        }
    }

    @Override
    public void refresh(final int taskId, Object object)
    {
        // The upload task reports a Boolean and the send task a JsonObject, so the cast depends on
        // which task id arrived.
        if (taskId == UploadAttchTask_ID) {
            Boolean flag = (Boolean) object;
            if (flag) {
                sendMailTask();
            }
            else {// 上传失败
                // On upload failure the mail is not sent and the user stays on the screen to
                // retry.
                hideLoading();
                ToastUtils.show(getContext(), "附件上传失败!");
            }
        }
        else {
            hideLoading();
            // The send result goes through JsonResultHandler, and deal runs the success branch
            // that sets RESULT_OK and finishes.
            new JsonResultHandler(this, (JsonObject) object, new JsonResultHandler.DealCallback() {

                @Override
                public void deal()
                {
                    switch (taskId) {
                        case SendEmailTask_ID:
                            setResult(RESULT_OK);
                            ToastUtils.show(getContext(), "邮件发送成功!");
                            finish();
                            break;
                    }
                }
            }, null, null, null).handle();
        }
    }

    /**
     * Called when a user is removed from one of the fields; any field other than etReceiver is
     * treated as the CC field.
     */
    @Override
    public void removeUser(EpointEditTextView editTextView)
    {
        if (editTextView == etReceiver) {
            receiverObject = MailActionHelper.syncSelectedUsers(editTextView, receiverObject);
        }
        else {
            ccObject = MailActionHelper.syncSelectedUsers(editTextView, ccObject);
        }

        // Re-applies the field's own lists so its display matches the synced map.
        editTextView.setUsers(editTextView.getNameList(), editTextView.getGuidList(), editTextView.getDpList());
    }

    /**
     * 附件上传
     */
    public void uploadAttchTask()
    {
        // New attachments come first, followed by the forwarded ones, all in the same name,
        // attachGuid and path map shape.
        List<HashMap<String, Object>> uploadAttachList = new ArrayList<>();
        // 编辑过程中添加的附件
        uploadAttachList.addAll(addNewAttchList);
        // 转发原有附件
        if (attachList != null) {
            for (MOAEmailAttachModel model : attachList) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("name", model.ATTACHFILENAME);
                hashMap.put("attachGuid", model.AttachGuid);
                // Forwarded attachments carry their existing attachGuid and an empty path.
                hashMap.put("path", "");
                uploadAttachList.add(hashMap);
            }
        }

        UploadAttachTask task = new UploadAttachTask(UploadAttchTask_ID, this);
        task.attachList = uploadAttachList;
        // The shared OutboxGuid is sent as clientGuid here and as outboxGuid in sendMailTask, so
        // both requests carry the same id.
        task.clientGuid = OutboxGuid;
        task.attachType = "DBMail"; // 邮件
        task.start();
    }
}
