/*
 * Turns mail service replies into model lists and manages the person picker used for mail
 * recipients. The list parsers share parseList, which reads UserArea.<listKey> and unwraps each
 * element's <itemKey> object through JsonUtil, returning an empty list instead of failing.
 * choosePerson hands its callback to MOAChoosePersonActivity through a static field before
 * starting it, and the two recipient helpers work from the guids an EpointEditTextView currently
 * holds.
 */
package com.quaralia.mobileoa.action;

import android.app.Activity;
import android.content.Intent;

import com.quaralia.frame.core.utils.JsonUtil;
import com.quaralia.mobileoa.actys.MOAChoosePersonActivity;
import com.quaralia.mobileoa.model.MOAEmaiListlModel;
import com.quaralia.mobileoa.model.MOAEmailAttachModel;
import com.quaralia.mobileoa.model.MOAEmailDetailModel;
import com.quaralia.mobileoa.model.MOAEmailFeedBackModel;
import com.quaralia.mobileoa.model.MOAEmailSignModel;
import com.quaralia.mobileoa.utils.EpointEditTextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 邮件：解析返回结果、选择人员
 */
public class MailActionHelper {

    public static List<MOAEmaiListlModel> getMailList(Object result) {
        return parseList(result, "MailList", MOAEmaiListlModel.class, "MailInfo");
    }

    /**
     * 邮件详情，没有附件时attachList为null，解析失败时返回null
     */
    public static MOAEmailDetailModel parseMailDetail(Object result) {
        try {
            // A result that is not a JsonObject, or one lacking UserArea or MailDetail, throws
            // here and is caught below, giving null.
            JsonObject detail = ((JsonObject) result).getAsJsonObject("UserArea").getAsJsonObject("MailDetail");
            MOAEmailDetailModel model = JsonUtil.parseObject(detail, MOAEmailDetailModel.class);
            JsonElement attachs = detail.get("AttachList");
            // Only a non-empty array is parsed; an absent, JSON null or empty AttachList all leave
            // attachList null, so callers test for null rather than size.
            if (attachs instanceof JsonArray && ((JsonArray) attachs).size() > 0) {
                model.attachList = JsonUtil.parseList((JsonArray) attachs, MOAEmailAttachModel.class, "AttachInfo");
            } else {
                model.attachList = null;
            }
            return model;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<MOAEmailFeedBackModel> parseFeedBackList(Object result) {
        return parseList(result, "FeedBackList", MOAEmailFeedBackModel.class, "FeedBackInfo");
    }

    public static List<MOAEmailSignModel> getMailSignList(Object result) {
        return parseList(result, "SignList", MOAEmailSignModel.class, "SignInfo");
    }

    /**
     * 打开选人页面，selected为已选人员（guid为键），选择结果通过callBack返回
     */
    public static void choosePerson(Activity activity, String tag, HashMap<String, Object> selected,
            MOAChoosePersonActivity.CheckCallBack callBack) {
        Intent intent = new Intent(activity, MOAChoosePersonActivity.class);
        intent.putExtra("CheckTag", tag);
        if (selected != null) {
            intent.putExtra("CheckObjct", selected);
        }
        // The callback goes into a static field, not the Intent, so each choosePerson call
        // replaces the one set by the previous call.
        MOAChoosePersonActivity.checkCallBack = callBack;
        activity.startActivity(intent);
    }

    /**
     * 只保留输入框中仍然存在的人员
     */
    public static HashMap<String, Object> syncSelectedUsers(EpointEditTextView view, HashMap<String, Object> selected) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Walks the view's guids in order and keeps only those found in selected: view [a, b] with
        // selected {a, c} gives {a}.
        for (String guid : view.getGuidList()) {
            if (selected.containsKey(guid)) {
                map.put(guid, selected.get(guid));
            }
        }
        return map;
    }

    /**
     * 按输入框中的人员重新显示
     */
    public static void updateEditText(Activity activity, EpointEditTextView view) {
        // Re-applies the view's own name, guid and getDpList lists to itself to redraw it.
        view.setUsers(view.getNameList(), view.getGuidList(), view.getDpList());
    }

    private static <T> List<T> parseList(Object result, String listKey, Class<T> clazz, String itemKey) {
        List<T> list = new ArrayList<T>();
        try {
            // A result that is not a JsonObject or has no UserArea throws and is caught; a missing
            // or non-array listKey also leaves the empty list.
            JsonElement array = ((JsonObject) result).getAsJsonObject("UserArea").get(listKey);
            if (array instanceof JsonArray) {
                list = JsonUtil.parseList((JsonArray) array, clazz, itemKey);
            }
        } catch (Exception e) {
            // Errors are only logged, so a failed parse looks the same as an empty list to
            // callers.
            e.printStackTrace();
        }
        return list;
    }
}
