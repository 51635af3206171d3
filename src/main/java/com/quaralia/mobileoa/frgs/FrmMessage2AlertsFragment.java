package com.quaralia.mobileoa.frgs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.quaralia.frame.R;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.core.app.BaseActivity;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.mobileoa.action.MessageCountAction;
import com.quaralia.mobileoa.actys.MOABaseFragment;
import com.quaralia.mobileoa.actys.MOAMailDetailActivity;
import com.quaralia.mobileoa.actys.MOAMailListActivity;
import com.quaralia.mobileoa.actys.MOAMainActivity;
import com.quaralia.mobileoa.actys.MOATodoListActivity;
import com.quaralia.mobileoa.adapter.MessageAlertAdapter;
import com.quaralia.mobileoa.model.MOAMessageInfoModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * 提醒页签：新邮件、待办数，系统提醒列表；点击提醒标为已读并打开邮件
 */
public class FrmMessage2AlertsFragment extends MOABaseFragment implements MessageDispatcher.MessageListener {
    @InjectView(R.id.frm_message2alerts_list)
    ListView listView;
    @InjectView(R.id.frm_message2alerts_mailtips)
    TextView tvMailTips;
    @InjectView(R.id.frm_message2alerts_todotips)
    TextView tvTodoTips;

    MessageCountAction notificationAction;
    ArrayList<MOAMessageInfoModel> data = new ArrayList<MOAMessageInfoModel>();
    MessageAlertAdapter adapter;
    /**
     * The page size is a string. This fragment only ever requests page "1".
     */
    String PgeSize = "15";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLayout(R.layout.frm_message2alerts_layout);
        getNbBar().setNBTitle("消息提醒");
        // 左侧头像打开侧滑菜单
        getNbBar().nbBack.setImageResource(R.drawable.img_man_head_bg);
        adapter = new MessageAlertAdapter(getActivity(), data);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.frm_message2alerts_empty));
        // This must exist before onVisible below, which uses it. The progress shown next stays up
        // until the alert list reply reaches refresh.
        notificationAction = new MessageCountAction(this);
        showProgress();
        onVisible();
    }

    /**
     * 每次显示时刷新新邮件、待办数，提醒数和提醒列表
     */
    @Override
    public void onVisible() {
        // Runs at the end of onActivityCreated on the first show. FrmMainTabbarFragment.selectTab
        // calls it again whenever this fragment, already added, is re-shown.
        notificationAction.refreshMessageCounts();
        notificationAction.requestAlertList(PgeSize, "1");
    }

    @Override
    public void onNBBack() {
        ((MOAMainActivity) getActivity()).displayLeftMenu();
    }

    @OnClick(R.id.frm_message2alerts_mail)
    public void openMail() {
        startActivity(new Intent(getActivity(), MOAMailListActivity.class));
    }

    @OnClick(R.id.frm_message2alerts_todo)
    public void openTodo() {
        startActivity(new Intent(getActivity(), MOATodoListActivity.class));
    }

    @OnItemClick(R.id.frm_message2alerts_list)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes data directly because the adapter was built on this same list. Only
        // this one alert's guid is marked read.
        MOAMessageInfoModel model = data.get(position);
        notificationAction.markMessagesRead(new String[] { model.InfoGuid });
        Intent intent = new Intent(getActivity(), MOAMailDetailActivity.class);
        intent.putExtra("MAILGUID", model.MailGuid);
        startActivity(intent);
    }

    /**
     * 数字按显示它的页面类名保存（MessageCountAction.updateTipCounts）
     */
    void showTips(TextView tipsView, String className) {
        // For example, the mail badge reads the key MOAMailListActivity.class.getName(). A null,
        // empty or "0" value hides the badge.
        String tips = ConfigManager.getConfigValue(className);
        if (tips == null || tips.length() == 0 || "0".equals(tips)) {
            tipsView.setVisibility(View.GONE);
        } else {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText(tips);
        }
    }

    @Override
    public void refresh(int event, final Object result) {
        // deal stays null for any event value other than the four below; the result is still
        // passed to JsonResultHandler.
        JsonResultHandler.DealCallback deal = null;
        if (event == 196608) {
            // 新邮件、待办数
            deal = new JsonResultHandler.DealCallback() {
                @Override
                public void deal() {
                    // showTips reads the stored counts, so it runs only after updateTipCounts has
                    // handled the reply.
                    notificationAction.updateTipCounts((JsonObject) result);
                    showTips(tvMailTips, MOAMailListActivity.class.getName());
                    showTips(tvTodoTips, MOATodoListActivity.class.getName());
                }
            };
        } else if (event == 196609) {
            // 提醒数，显示在第一个页签上
            deal = new JsonResultHandler.DealCallback() {
                @Override
                public void deal() {
                    notificationAction.updateSystemAlert((JsonObject) result);
                }
            };
        } else if (event == 196610) {
            // 提醒列表
            hideProgress();
            deal = new JsonResultHandler.DealCallback() {
                @Override
                public void deal() {
                    // The list is replaced, not appended, since only page one is fetched. The
                    // adapter holds this same object, so notifyDataSetChanged is enough to redraw.
                    data.clear();
                    data.addAll(notificationAction.parseMessageList((JsonObject) result));
                    adapter.notifyDataSetChanged();
                }
            };
        } else if (event == 196611) {
            // 已读后刷新提醒数和列表
            deal = new JsonResultHandler.DealCallback() {
                @Override
                public void deal() {
                    notificationAction.requestAlertCount();
                    notificationAction.requestAlertList(PgeSize, "1");
                }
            };
        }
        // result is cast to JsonObject for every event, so every reply given to this listener must
        // be one.
        new JsonResultHandler((BaseActivity) getActivity(), (JsonObject) result, deal, null, null, null).handle();
    }
}
