/*
 * Starts background requests for message counts, system alerts, alert lists and marking messages
 * read, and turns their JSON replies into stored config values or message models. Every task is
 * handed the same listener, the fragment given to the constructor, so replies go back to that
 * fragment. The update and parse methods expect the reply object whose UserArea child holds the
 * data. Counts are written through ConfigManager, and the system alert count is also pushed to the
 * main tab bar.
 */
package com.quaralia.mobileoa.action;

import android.app.Fragment;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.log.LogUtil;
import com.quaralia.frame.core.task.MessageDispatcher.MessageListener;
import com.quaralia.frame.core.utils.JsonUtil;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.frgs.FrmMainTabbarFragment;
import com.quaralia.mobileoa.mail.AlertCountTask;
import com.quaralia.mobileoa.mail.CountRefreshTask;
import com.quaralia.mobileoa.mail.MarkReadTask;
import com.quaralia.mobileoa.mail.MessageOperateTask;
import com.quaralia.mobileoa.model.MOAMessageInfoModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class MessageCountAction extends BaseAction {

    /**
     * The fragment itself, cast once; every task started by this class reports to it.
     */
    MessageListener listener;

    /**
     * The fragment must implement MessageListener and its activity must be a MOABaseActivity, or
     * the casts throw ClassCastException here.
     */
    public MessageCountAction(Fragment fragment) {
        super((MOABaseActivity) fragment.getActivity());
        this.listener = (MessageListener) fragment;
    }

    public void refreshMessageCounts() {
        // Each request method passes its own code, 196608 to 196612, with the shared listener, so
        // requests of different kinds carry different codes.
        CountRefreshTask task = new CountRefreshTask(196608, listener);
        task.messageKey = "";
        task.messageValue = "";
        task.extra = "";
        task.start();
        // The alert count request starts at once, without waiting for the refresh task, so two
        // requests are in flight and may reply in either order.
        requestAlertCount();
    }

    /**
     * Takes the whole response object and reads counts from its UserArea child.
     */
    public void updateTipCounts(JsonObject result) {
        // A reply without UserArea makes this null, and the next line throws NullPointerException
        // to the caller.
        JsonObject userCount = result.getAsJsonObject("UserArea");
        String todocount = "0";
        String mailcount = "0";
        if (userCount.get("NewWaitHandleCount") != null) {
            todocount = userCount.get("NewWaitHandleCount").getAsString();
        }
        if (userCount.get("NewMailsCount") != null) {
            mailcount = userCount.get("NewMailsCount").getAsString();
        }
        // Any count of three or more characters is clamped, so "120" becomes "99" while "99" and
        // "7" stay as they are.
        if (todocount != null && todocount.length() >= 3) {
            todocount = "99";
        }
        if (mailcount != null && mailcount.length() >= 3) {
            mailcount = "99";
        }
        ConfigManager.setConfigValue("com.quaralia.mobileoa.actys.MOATodoListActivity", todocount);
        ConfigManager.setConfigValue("com.quaralia.mobileoa.actys.MOAMailListActivity", mailcount);
    }

    /**
     * 消息标注已读
     *
     * @param messageGuids
     */
    public void markMessagesRead(String[] messageGuids) {
        MarkReadTask task = new MarkReadTask(196611, listener);
        task.messageGuids = messageGuids;
        task.start();
    }

    public void requestAlertCount() {
        AlertCountTask task = new AlertCountTask(196609, listener);
        task.start();
    }

    public void updateSystemAlert(JsonObject result) {
        // Every level, UserArea then SysAlertNum then SystemMessageNum, must be present, or this
        // chain throws.
        String count = result.getAsJsonObject("UserArea").getAsJsonObject("SysAlertNum")
                .get("SystemMessageNum").getAsString();
        ConfigManager.setConfigValue("SYS_ALERT_MESSAGE", count);
        // Relies on the static mainTabbarFragment being set; tab 0 receives the raw count string.
        FrmMainTabbarFragment.mainTabbarFragment.changeTips(0, count);
    }

    public void requestAlertList(String pageSize, String pageIndex) {
        MessageOperateTask task = new MessageOperateTask(196610, listener);
        task.pageSize = pageSize;
        task.currentPageIndex = pageIndex;
        task.start();
    }

    public void requestMessageSync() {
        // Same task type as requestAlertList; only the code and the fixed paging differ.
        MessageOperateTask task = new MessageOperateTask(196612, listener);
        task.pageSize = "1";
        task.currentPageIndex = "1";
        task.start();
    }

    public ArrayList<MOAMessageInfoModel> parseMessageList(JsonObject result) {
        ArrayList<MOAMessageInfoModel> infoLst = new ArrayList<MOAMessageInfoModel>();
        try {
            JsonObject systemMessage = result.get("UserArea").getAsJsonObject().getAsJsonObject("SystemMessage");
            // A missing InfoList makes get return null and getClass throw, which the catch turns
            // into an empty list; an InfoList that is present but not an array also leaves the
            // list empty.
            Class c = systemMessage.get("InfoList").getClass();
            if (JsonArray.class == c) {
                infoLst = JsonUtil.parseList(systemMessage.getAsJsonArray("InfoList"), MOAMessageInfoModel.class, "Info");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log("getAlertMsgDic_InfoList is Null exceeption msg=" + e.getMessage());
        }
        return infoLst;
    }
}
