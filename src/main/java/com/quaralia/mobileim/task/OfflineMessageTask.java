/*
 * Pulls pending offline messages for one user from three server lists (single chats, groups and
 * rooms), turns each entry into a chat message model and saves the whole batch in one call. The
 * loop index doubles as the chat type "0", "1" or "2" passed to the parser. If any request fails,
 * execute returns false before anything is stored. After a save, a new-message notification is
 * shown only when the app's package is not at the top of the running task list.
 */
package com.quaralia.mobileim.task;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.http.HttpUtil;
import com.quaralia.frame.core.parse.JsonUtils;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.frame.core.xml.XmlUtil;
import com.quaralia.mobileim.action.IMChatUtil;
import com.quaralia.mobileim.model.IMChatMsgModel;
import com.quaralia.mobileim.model.IMOffLineMsgModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.IMUserHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线消息同步任务
 * 
 */
public class OfflineMessageTask extends BaseTask
{

    /**
     * Returns null when the request failed or the errorcode is missing or non-zero. Returns an
     * empty list when the answer succeeded but has no messages element, which the caller treats as
     * success.
     */
    private List<IMChatMsgModel> parseOfflineMessages(String response, String chatType,
            String userId)
    {
        List<IMChatMsgModel> pushMassages = null;
        if (response != null && response.contains("errorcode"))
        {
            if ("0".equals(XmlUtil.getNodeValue(response, "errorcode")))
            {
                pushMassages = new ArrayList<IMChatMsgModel>();
                if (response.contains("<messages>"))
                {
                    List<IMOffLineMsgModel> models = JsonUtils.parseList(XmlUtil.getNodeContent(response,
                            "messages"), IMOffLineMsgModel.class);
                    for (IMOffLineMsgModel model : models)
                    {
                        IMChatMsgModel pushMessage = new IMChatMsgModel();
                        pushMessage.msgid = model.id;
                        pushMessage.content = model.content;
                        pushMessage.sendtime = model.sendtime;
                        pushMessage.filesize = model.filesize;
                        pushMessage.sender_userid = model.sender;
                        pushMessage.chattype = chatType;
                        // The receiver is the user for single chats ("0"), the entry's groupid for
                        // "1", and its roomid for any other type.
                        pushMessage.receiver_userid = chatType.equals("0") ? userId
                                : (chatType.equals("1") ? model.groupid
                                        : model.roomid);
                        pushMessage.issend = "1";
                        // Every fetched message gets issend "1", isshow "0" and filestate "1".
                        // isshow "0" is the value ChatMessageTask checks on the latest message
                        // before sending a receipt.
                        pushMessage.isshow = "0";
                        pushMessage.msgtype = IMChatUtil.getMsgTypeFlag(model.content);
                        pushMessage.filestate = "1";

                        // For content that carries a duration, the duration is pulled out and
                        // every "_" plus that value is removed from the text. For example, a
                        // duration of "12" removes each "_12" from the content.
                        if (IMChatUtil.hasDuration(pushMessage.content))
                        {
                            pushMessage.duration = IMChatUtil
                                    .getVoiceDuration(model.content);
                            pushMessage.content = model.content.replace(
                                    "_" + pushMessage.duration, "");
                        }
                        pushMassages.add(pushMessage);
                    }
                }
            }
        }
        return pushMassages;
    }

    /**
     * 判断应用在前台还是后台
     */
    private boolean isAppInForeground(Context context)
    {
        String topPackageName = null;

        ActivityManager activityManager = (ActivityManager) (context
                .getSystemService(android.content.Context.ACTIVITY_SERVICE));
        // Only the single top task is read; its package is compared with this app's package. With
        // no task of the app's own the list is empty, and the app counts as in the background.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        topPackageName = tasks.isEmpty() ? null : tasks.get(0).topActivity
                .getPackageName();

        // An empty or missing top package name counts as background.
        if (!TextUtils.isEmpty(topPackageName)
                && topPackageName.equals(context.getPackageName()))
        {
            return true;
        }
        return false;
    }

    public String userId;

    @Override
    public Object execute()
    {
        List<IMChatMsgModel> pushMassages = new ArrayList<IMChatMsgModel>();
        // 同步单聊、群组、讨论组离线消息
        for (int i = 0; i < 3; ++i)
        {
            String requestURL = IMUserHelper.buildUrl(
                    i == 0 ? "getofflinemessages"
                            : (i == 1 ? "getgroupofflinemessages"
                                    : "getroomofflinemessages"), userId);
            Log.i("requestURL", requestURL);

            String response = HttpUtil.doGet(requestURL);
            Log.i("bs", "" + response);

            List<IMChatMsgModel> msgList = parseOfflineMessages(response, "" + i,
                    userId);
            // One failed list aborts the run and discards the messages already parsed from earlier
            // lists in this run.
            if (msgList == null)
            {
                return false;
            }
            pushMassages.addAll(msgList);
        }
        if (pushMassages.size() > 0)
        {
            // 保存到数据库
            IMDatabase.saveMessages(pushMassages, userId);
            // The notification appears only while the app is in the background. An empty batch
            // saves nothing and shows nothing.
            if (!isAppInForeground(AppUtil.getApplicationContext()))
            {
                IMChatUtil.showNewMessageNotification();
            }
        }

        return true;
    }
}
