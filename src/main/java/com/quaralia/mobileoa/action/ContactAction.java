/*
 * Keeps a local copy of the contact directory in the MOA_User and MOA_OU tables and answers tree,
 * list, search and lookup queries from it. startSync pulls every user page from the server on a
 * background thread, collects departments de-duplicated by OUGuid, then replaces both tables in
 * one transaction and records the sync time that isSynced checks. Progress and failure go out as
 * broadcasts, so the UI must listen for BroadCast_SynPercent_Action. Every user query goes through
 * queryUsers, which joins the department name and turns each row into a string map tagged type
 * "user".
 */
package com.quaralia.mobileoa.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.utils.JsonUtil;
import com.quaralia.frame.core.utils.PinyinUtils;
import com.quaralia.mobileoa.actys.MOABaseActivity;
import com.quaralia.mobileoa.mail.GetAllUserListTask;
import com.quaralia.mobileoa.model.MOAUserModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 通讯录：人员和部门保存在本地表MOA_User、MOA_OU中，由startSync从服务端同步
 */
public class ContactAction {

    /**
     * Users requested per page; a page shorter than this also ends the sync loop.
     */
    private static final int PAGE_SIZE = 200;

    /**
     * The LEFT JOIN keeps users whose OUGuid matches no department; their OUName comes back as ""
     * from queryUsers.
     */
    private static final String USER_SQL = "SELECT u.*, o.OUName FROM MOA_User u LEFT JOIN MOA_OU o ON u.OUGuid = o.OUGuid";

    private Context context;

    public ContactAction(MOABaseActivity activity) {
        this.context = activity;
    }

    /**
     * 部门的下级部门（type为"ou"）和部门内人员（type为"user"），""为顶级
     */
    public ArrayList<HashMap<String, Object>> getOuChildren(String ouGuid) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        // OrderNumber is cast to integer so "10" sorts after "2".
        Cursor cursor = getDatabase().rawQuery(
                "SELECT OUGuid, OUName FROM MOA_OU WHERE ParentOUGuid = ? ORDER BY CAST(OrderNumber AS INTEGER)",
                new String[] { ouGuid });
        while (cursor.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("type", "ou");
            map.put("OUGuid", cursor.getString(0));
            map.put("OUName", cursor.getString(1));
            list.add(map);
        }
        cursor.close();
        // Users are appended after the sub-departments, so the list shows departments before
        // people.
        list.addAll(queryUsers(" WHERE u.OUGuid = ?", ouGuid));
        return list;
    }

    public ArrayList<HashMap<String, Object>> getAllUsers() {
        return queryUsers("");
    }

    /**
     * 按姓名或拼音首字母查找人员
     */
    public ArrayList<HashMap<String, Object>> search(String keyword) {
        // The name matches anywhere, the pinyin initials only as a prefix: keyword "zs" finds
        // NamePYShou "zsf" but not "azs".
        return queryUsers(" WHERE u.DisplayName LIKE ? OR u.NamePYShou LIKE ?",
                "%" + keyword + "%", keyword + "%");
    }

    /**
     * 人员信息，本地没有该人员时为空
     */
    public HashMap<String, Object> getUserInfo(String userGuid) {
        ArrayList<HashMap<String, Object>> list = queryUsers(" WHERE u.UserGuid = ?", userGuid);
        // Returns an empty map, never null, for an unknown guid.
        return list.isEmpty() ? new HashMap<String, Object>() : list.get(0);
    }

    /**
     * 是否已同步过通讯录
     */
    public boolean isSynced() {
        // Key_Syn_Time is written only after a sync has stored its data.
        return !TextUtils.isEmpty(ConfigManager.getConfigValue("Key_Syn_Time"));
    }

    /**
     * 后台分页同步人员和部门，进度通过广播BroadCast_SynPercent_Action的Percent(0~1)通知，失败时为-1
     */
    public void startSync() {
        // Runs sync off the calling thread because each page is fetched with a blocking
        // task.execute.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        }).start();
    }

    private void sync() {
        List<MOAUserModel> users = new ArrayList<MOAUserModel>();
        LinkedHashMap<String, JsonObject> ous = new LinkedHashMap<String, JsonObject>();
        int total;
        int page = 1;
        while (true) {
            // A fresh task per page; execute() is called directly, so the request blocks this
            // thread until the result returns.
            GetAllUserListTask task = new GetAllUserListTask(0, null);
            task.currentPageIndex = String.valueOf(page);
            task.pageSize = PAGE_SIZE;
            JsonObject result = (JsonObject) task.execute();
            // A failed page aborts the whole sync with percent -1 and leaves the tables and
            // Key_Syn_Time untouched, since nothing is written before saveAll.
            if (!AvatarUrlBuilder.checkResult(result, false, context)) {
                sendPercent(-1);
                return;
            }
            JsonObject userArea = result.getAsJsonObject("UserArea");
            // TotalCount is re-read on every page, so the loop follows the latest server count.
            total = userArea.get("TotalCount").getAsInt();
            List<MOAUserModel> pageUsers = JsonUtil.parseList(userArea.getAsJsonArray("UserList"),
                    MOAUserModel.class, "UserInfo");
            users.addAll(pageUsers);
            for (JsonElement e : userArea.getAsJsonArray("OUList")) {
                JsonObject ou = e.getAsJsonObject().getAsJsonObject("OUInfo");
                // The LinkedHashMap keyed by OUGuid stores a department repeated across pages only
                // once, in first-seen order, holding the latest data.
                ous.put(ou.get("OUGuid").getAsString(), ou);
            }
            // Stops once every user is in or a short page ends the data; total 450 gives pages of
            // 200, 200 and 50, and the third breaks at 450 >= 450. The short-page test also ends
            // the loop if total overstates the rows, and a total of 0 breaks before the division
            // below.
            if (users.size() >= total || pageUsers.size() < PAGE_SIZE) {
                break;
            }
            // Progress is sent only between pages: after the first page of 450 it is 200/450,
            // about 0.44; the final 1 is sent after saving.
            sendPercent((float) users.size() / total);
            page++;
        }
        saveAll(users, ous.values());
        // Recorded only after saveAll returns; an exception from saveAll ends the thread before
        // this and before any final broadcast.
        ConfigManager.setConfigValue("Key_Syn_Time",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        sendPercent(1);
    }

    private void saveAll(List<MOAUserModel> users, Iterable<JsonObject> ous) {
        SQLiteDatabase db = getDatabase();
        // The deletes and inserts share one transaction; if anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old rows stay.
        db.beginTransaction();
        try {
            db.delete("MOA_User", null, null);
            db.delete("MOA_OU", null, null);
            for (JsonObject ou : ous) {
                ContentValues values = new ContentValues();
                values.put("OUGuid", ou.get("OUGuid").getAsString());
                values.put("OUName", ou.get("OUName").getAsString());
                values.put("ParentOUGuid", ou.get("ParentOUGuid").getAsString());
                values.put("OrderNumber", ou.get("OrderNumber").getAsString());
                db.insert("MOA_OU", null, values);
            }
            for (MOAUserModel user : users) {
                // Missing initials are computed from DisplayName so that pinyin search covers
                // every user.
                if (TextUtils.isEmpty(user.NamePYShou)) {
                    user.NamePYShou = PinyinUtils.toPinyinInitials(user.DisplayName);
                }
                ContentValues values = new ContentValues();
                // Each public field of MOAUserModel becomes a column of the same name, so the
                // table needs a column for every public field, and the cast requires each of them
                // to hold a String.
                for (Field field : MOAUserModel.class.getFields()) {
                    values.put(field.getName(), (String) field.get(user));
                }
                db.insert("MOA_User", null, values);
            }
            db.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            // Rethrown unchecked; finally still ends the transaction without success, rolling it
            // back.
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    private void sendPercent(float percent) {
        Intent intent = new Intent("BroadCast_SynPercent_Action");
        intent.putExtra("Percent", percent);
        context.sendBroadcast(intent);
    }

    /**
     * 查询人员，每个字段都不为null，另加type为"user"和所在部门名称OUName
     */
    private ArrayList<HashMap<String, Object>> queryUsers(String where, String... args) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        Cursor cursor = getDatabase().rawQuery(
                USER_SQL + where + " ORDER BY CAST(u.OrderNumber AS INTEGER)", args);
        while (cursor.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String value = cursor.getString(i);
                // SQL NULLs become "" so callers can use values without null checks; every value
                // is a String even though the map type is Object.
                map.put(cursor.getColumnName(i), value == null ? "" : value);
            }
            map.put("type", "user");
            list.add(map);
        }
        cursor.close();
        return list;
    }

    private SQLiteDatabase getDatabase() {
        return DbHelper.getInstance().getWritableDatabase();
    }
}
