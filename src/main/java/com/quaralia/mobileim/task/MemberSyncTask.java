/*
 * Fetches the member list of one group or discussion room from the IM server and stores it locally
 * under targetId and chatType. chatType "1" picks the group endpoint and the groupmembers element;
 * any other value picks the room ones. execute returns a Boolean telling whether members were
 * saved.
 */
package com.quaralia.mobileim.task;

import android.util.Log;

import com.quaralia.frame.core.http.HttpUtil;
import com.quaralia.frame.core.parse.JsonUtils;
import com.quaralia.frame.core.task.MessageDispatcher;
import com.quaralia.frame.core.xml.XmlUtil;
import com.quaralia.mobileim.model.IMGroupMemberModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.IMUserHelper;

import java.util.List;

/**
 * 同步群组、讨论组成员任务
 * 
 */
public class MemberSyncTask extends MessageDispatcher
{

    public String chatType;
    public String targetId;

    public MemberSyncTask(int taskId, MessageDispatcher.MessageListener listener)
    {
        super(taskId, listener);
    }

    @Override
    public Object execute()
    {
        String requestURL;
        if ("1".equals(chatType))
        {
            requestURL = IMUserHelper.buildUrlWithParam("getgroupmembers", "groupid", targetId);
        }
        else
        {
            requestURL = IMUserHelper.buildUrlWithParam("getroommembers", "roomid", targetId);
        }
        Log.i("requestURL", requestURL);
        String response = HttpUtil.doGet(requestURL);
        Log.i("bs", "" + response);
        boolean result = false;
        if (response != null && response.contains("errorcode"))
        {
            if ("0".equals(XmlUtil.getNodeValue(response, "errorcode")))
            {
                // A successful answer without the members element returns false and leaves the
                // stored members as they were.
                if (response.contains("1".equals(chatType) ? "groupmembers"
                        : "roommembers"))
                {
                    List<IMGroupMemberModel> members = JsonUtils.parseList(XmlUtil.getNodeContent(response,
                            "1".equals(chatType) ? "groupmembers" : "roommembers"),
                            IMGroupMemberModel.class);
                    IMDatabase.saveGroupMembers(members, targetId, chatType);
                    result = true;
                }
            }
        }

        // False also covers a null response and a missing or non-zero errorcode.
        return result;
    }

}
