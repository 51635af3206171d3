package com.quaralia.mobileoa.actys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.InjectView;

import com.circleprogressbar.CircleProgressbar;
import com.quaralia.easeim.GroupChatHelper;
import com.quaralia.frame.R;
import com.quaralia.frame.action.AppInitializer;
import com.quaralia.frame.action.JsonResultHandler;
import com.quaralia.frame.action.SessionHelper;
import com.quaralia.frame.core.controls.CustomDialog;
import com.quaralia.frame.core.controls.ToastUtils;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.frame.core.utils.AlertUtil;
import com.quaralia.frame.core.utils.ChatNotifyHelper;
import com.quaralia.frame.service.FrmMqttService;
import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileim.action.MessageReceiverCallback;
import com.quaralia.mobileim.action.UIDataReceiver;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.IMUserHelper;
import com.quaralia.mobileim.task.OfflineMessageTask;
import com.quaralia.mobileim.frgs.IMChatFragment;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.action.ContactAction;
import com.quaralia.mobileoa.action.UserLoginAction;
import com.quaralia.mobileoa.mail.LoginTask;
import com.quaralia.mobileoa.frgs.FrmMainTabbarFragment;
import com.quaralia.mobileoa.frgs.MOALeftMenuFragment;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonObject;

/**
 * 移动OA主框架页面
 */
public class MOAMainActivity extends MOABaseActivity implements MessageReceiverCallback {

    @InjectView(R.id.circleProgressbar)
    CircleProgressbar circleProgressbar;

    @InjectView(R.id.circleProgressbarLayout)
    LinearLayout circleProgressbarLayout;

    @InjectView(R.id.drawerLayout)
    DrawerLayout mDrawerLayout;

    private GroupChatHelper easeIMAction;
    /**
     * Starts at 1 rather than 0 so the first tick keeps polling instead of treating the sync as
     * failed before any broadcast arrives.
     */
    private int synPercent = 1;
    private UIDataReceiver dataReceiver = null;


    /**
     * 当前Activity
     */
    public static Activity activity;


    /**
     * 通过广播 获取同步数据进度
     */
    BroadcastReceiver synPercentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            float percent = intent.getFloatExtra("Percent", 0);
            // The broadcast carries a fraction, which is stored as a whole percent; 0.5 becomes 50
            // and 0.999 truncates to 99. A value of 0 or below makes the next tick hide the ring
            // without the success alert.
            synPercent = (int) (percent * 100);
        }
    };

    /**
     * 通过Handler 逐步推进进度条的值
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int percent = (Integer) msg.obj;
            // Each tick advances the displayed value by at most one and only while it trails
            // synPercent, so the ring climbs in one-percent steps 30 ms apart toward the broadcast
            // value. A tick that cannot advance re-posts the same value, so polling continues
            // until the sync reports more progress.
            if (percent < 100 && synPercent > 0) {
                Message message = new Message();
                message.what = 0;
                message.obj = percent;
                if (synPercent > percent) {
                    circleProgressbar.setPercent(percent);
                    percent = percent + 1;
                    message.obj = percent;
                }
                handler.sendMessageDelayed(message, 30);
            } else {
                circleProgressbar.setVisibility(View.GONE);
                circleProgressbarLayout.setVisibility(View.GONE);
                if (synPercent > 0) {
                    AlertUtil.showToast(getActivity(), "同步成功");
                    FrmMqttService.start(getContext());
                }
            }
        }


    };

    private void checkLogin() {
        LoginTask task = new LoginTask();
        task.callback = new BaseTask.RequestCallback() {

            @Override
            public void refresh(final Object obj) {
                new JsonResultHandler(getBaseActivity(), (JsonObject) obj, new JsonResultHandler.DealCallback() {

                    @Override
                    public void deal() {
                        UserLoginAction.login(obj, null, null);
                    }
                }, new JsonResultHandler.ErrorCallback() {

                    @Override
                    public void deal(String ResultMessage) {
                        CustomDialog dlg = new CustomDialog(getActivity());
                        dlg.setTitle("提示");
                        dlg.setButton("确定", new CustomDialog.ButtonClickListener() {

                            @Override
                            public void onClick(Button button) {
                                AvatarUrlBuilder.redirectToLogin(getActivity());
                            }
                        });
                        dlg.setMessage(ResultMessage);
                        dlg.show();
                    }
                }, new JsonResultHandler.FinishCallback() {

                    @Override
                    public void deal() {


                    }
                }, new JsonResultHandler.DismissCallback() {

                    @Override
                    public void deal() {
                    }
                }).handle();

            }

        };
        task.start();

    }

    private long exitTime = 0L;

    public void ExitApp() {
        // A second back press within 2000 ms finishes the activity; otherwise the press only shows
        // the hint and restarts the window.
        if ((System.currentTimeMillis() - exitTime) > 2000L) {
            ToastUtils.show(this, "再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else
            finish();
    }

    public void displayLeftMenu() {
        // The left-side drawer holds the menu fragment added in onCreate.
        this.mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void hideLeftMenu() {
        this.mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored in a static field so other code can reach the current main activity.
        activity = this;
        setLayout(R.layout.frm_maincontentlayout);
        getNbBar().hide();
        // Only the right-side drawer is locked closed; the left menu can still be opened.
        this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        this.getFragmentManager().beginTransaction()
                .add(R.id.id_left_menu, new MOALeftMenuFragment())
                .commit();

        // 初始化进度条
        circleProgressbar.setNormalBorderColor(Color.LTGRAY);
        circleProgressbar.setFinishedBorderColor(Color.WHITE);
        // 通过广播 获取同步数据进度
        IntentFilter synFilter = new IntentFilter();
        synFilter.addAction("BroadCast_SynPercent_Action");
        registerReceiver(synPercentReceiver, synFilter);

        // 是否显示同步数据进度条
        circleProgressbar.setVisibility(View.GONE);

        circleProgressbarLayout.setVisibility(View.GONE);
        ContactAction contactAction = new ContactAction(this);
        checkLogin();
        AppInitializer.init();
        SessionHelper.init(getActivity(), null);

        if (MOABaseInfo.getWxxType() == 1) {
            dataReceiver = new UIDataReceiver();
            IMChatUtil.registerUIReceiver(dataReceiver, getContext());
        }
        // Only an unsynced contact list shows the ring and starts polling from 0 (the MQTT service
        // starts once that sync succeeds); when contacts are already synced it is started here.
        if (!contactAction.isSynced()) {
            circleProgressbar.setVisibility(View.VISIBLE);
            circleProgressbarLayout.setVisibility(View.VISIBLE);
            contactAction.startSync();
            Message message = new Message();
            message.what = 0;
            message.obj = 0;
            handler.sendMessage(message);
        } else {
            FrmMqttService.start(getContext());
        }
        // Mode 2 uses the GroupChatHelper, and onResume and onStop call it without a null check,
        // so it must be created here whenever the mode is 2.
        if (MOABaseInfo.getWxxType() == 2) {
            easeIMAction = new GroupChatHelper(activity);
            easeIMAction.onCreate(savedInstanceState);
            easeIMAction.start();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(synPercentReceiver);
        // Stops the progress polling, which would otherwise re-post forever on a stalled sync.
        handler.removeCallbacksAndMessages(null);
        // Unregisters only what onCreate registered, so the mode check mirrors the one used at
        // registration.
        if (MOABaseInfo.getWxxType() == 1 && dataReceiver != null) {
            IMChatUtil.unregisterUIReceiver(dataReceiver, getContext());
        }

        if (easeIMAction != null) {
            easeIMAction.onDestroy();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false here does not consume the event.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            ExitApp();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MOABaseInfo.getWxxType() == 1) {
            FrmMainTabbarFragment.mainTabbarFragment.changeTips(MOABaseInfo.needWXX(), "" + IMDatabase.countUnreadMessages());
            ChatNotifyHelper.updateState("1", "0", getContext());
        } else if (MOABaseInfo.getWxxType() == 2) {
            easeIMAction.onResume();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MOABaseInfo.getWxxType() == 2) {
            easeIMAction.onStop();
        }
    }


    @Override
    public void receiveMessageAction(final Context context, Intent intent) {
        final String state;
        final int indx_wxx = MOABaseInfo.needWXX();

        state = intent.getStringExtra("MQTTSTATE");
        // 断线连回后拉取离线消息
        if (null != state && state.equals("02")
                && "05".equals(ConfigManager.getConfigValue("OFFMSG_STATE"))) {
            ConfigManager.setConfigValue("OFFMSG_STATE", "06");
            // 请求离线消息
            OfflineMessageTask offtask = new OfflineMessageTask();
            offtask.userId = IMUserHelper.getCurrentUserId();
            offtask.callback = new BaseTask.RequestCallback() {

                @Override
                public void refresh(Object o) {
                    // On success the state moves to "07". On failure it goes back to "05", so the
                    // next "02" broadcast retries the fetch.
                    if ((Boolean) o) {
                        ConfigManager.setConfigValue("OFFMSG_STATE", "07");
                        // A negative needWXX index means there is no chat tab, so neither the
                        // fragment nor the tab badge is touched.
                        if (indx_wxx >= 0) {
                            ((IMChatFragment) FrmMainTabbarFragment.tabModels[indx_wxx].fragment).receiveMessageAction(state);
                            FrmMainTabbarFragment.mainTabbarFragment
                                    .changeTips(indx_wxx, "" + IMDatabase.countUnreadMessages());
                        }

                    } else {
                        ConfigManager.setConfigValue("OFFMSG_STATE", "05");
                        ToastUtils.show(context, "离线消息获取失败");
                    }

                }
            };
            offtask.start();
        }

        final String notifiReflag = intent.getStringExtra("NOTIFI_REFLAG");
        final String groupname = intent.getStringExtra("groupname");

        // 群组通知处理：解散、移除
        if ("03".equals(notifiReflag)) {
            ToastUtils.show(context, "群组" + groupname + "已被解散");
        } else if ("04".equals(notifiReflag)) {
            ToastUtils.show(context, "您已被移出群组" + groupname);
        }

        // 更改通知条上的数字，提示新消息数量
        if (indx_wxx >= 0) {
            ((IMChatFragment) FrmMainTabbarFragment.tabModels[indx_wxx].fragment).receiveMessageAction(state);
            FrmMainTabbarFragment.mainTabbarFragment.changeTips(indx_wxx, "" + IMDatabase.countUnreadMessages());

        }
    }
}
