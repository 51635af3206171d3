/*
 * Collects feedback text for the mail named by the "guid" extra and submits it with
 * MailAddFeedBackTask when the right navigation text is tapped. The notice row is visible only
 * when the "showNotice" extra is true, and its toggle sets the flag sent as "1" or "0". The task
 * reports to refresh, which hides the loading view and passes the JSON to JsonResultHandler; the
 * deal callback sets RESULT_OK and closes the page.
 */
package com.quaralia.mobileoa.actys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.InjectView;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.mail.MailAddFeedBackTask;
import com.google.gson.JsonObject;
import com.zcw.togglebutton.ToggleButton;

/**
 * 邮件反馈：反馈内容，showNotice时可选择通知其他人；提交成功后返回RESULT_OK
 */
public class MOAFeedBackActivity extends MOABaseActivity implements MessageDispatcher.MessageListener {

    /**
     * Handed to the task and passed back to refresh; this page starts only this one task, so
     * refresh does not check the ID.
     */
    private static final int AddFeedBackTask_ID = 1;

    @InjectView(R.id.etFeedBack)
    EditText etFeedBack;

    @InjectView(R.id.llNotice)
    LinearLayout llNotice;

    @InjectView(R.id.tbNotice)
    ToggleButton tbNotice;

    /**
     * 是否通知其他人
     */
    private boolean isNotice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.moa_feedback_layout);
        getNbBar().setNBTitle("反馈");
        getNbBar().nbRightText.setText("提交");
        getNbBar().nbRightText.setVisibility(View.VISIBLE);

        llNotice.setVisibility(getIntent().getBooleanExtra("showNotice", false) ? View.VISIBLE : View.GONE);
        tbNotice.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                isNotice = on;
            }
        });
    }

    @Override
    public void onNBRight() {
        // Stays up until refresh calls hideLoading.
        showLoading();
        MailAddFeedBackTask task = new MailAddFeedBackTask(AddFeedBackTask_ID, this);
        task.mailGuid = getIntent().getStringExtra("guid");
        // isNotice starts false and only the toggle changes it, so when the notice row is hidden
        // the request always carries "0".
        task.notifyOtherUser = isNotice ? "1" : "0";
        task.feedBackContent = etFeedBack.getText().toString();
        task.start();
    }

    @Override
    public void refresh(int taskId, Object obj) {
        hideLoading();
        // The result is cast to JsonObject, so the task must deliver one; only the deal callback
        // is supplied and the other three arguments are null.
        new JsonResultHandler(this, (JsonObject) obj, new JsonResultHandler.DealCallback() {
            @Override
            public void deal() {
                setResult(RESULT_OK);
                finish();
            }
        }, null, null, null).handle();
    }
}
