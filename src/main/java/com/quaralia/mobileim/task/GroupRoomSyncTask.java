/*
 * Mirrors the server's group and discussion-room lists into the local database. execute fetches
 * the groups list first and then the rooms list, both keyed by the configured sequence id, and
 * reports the outcome as a JSON object with ReturnInfo and BusinessInfo codes. A null response to
 * either request ends the run with BusinessInfo code "0", so a failed group fetch also skips the
 * rooms. syncGroupOrRoom is a separate static path that refreshes a single group or room by id and
 * returns whether it was saved.
 */
package com.quaralia.mobileim.task;

import android.text.TextUtils;
import android.util.Log;

import com.quaralia.frame.core.data.config.ConfigManager;
import com.quaralia.frame.core.http.HttpUtil;
import com.quaralia.frame.core.parse.JsonUtils;
import com.quaralia.frame.core.task.BaseTask;
import com.quaralia.frame.core.xml.XmlUtil;
import com.quaralia.mobileim.db.IMDatabaseHelper;
import com.quaralia.mobileim.model.IMGroupInfoModel;
import com.quaralia.mobileim.model.IMRoomInfoModel;
import com.quaralia.mobileim.storage.IMDatabase;
import com.quaralia.mobileim.storage.IMUserHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * 同步群组、讨论组数据任务
 */
public class GroupRoomSyncTask extends BaseTask {

	/**
	 * 同步群组/讨论组信息
	 * 
	 * @param id
	 *            群组或讨论组ID
	 * @param chatType
	 *            是否为群组[1:群组;其他:讨论组]
	 * @return 同步结果
	 */
	public static boolean syncGroupOrRoom(String id, String chatType) {
		String requestURL;
		// Only "1" selects the group endpoint; any other value, null included, requests a room.
		if ("1".equals(chatType)) {
			requestURL = IMUserHelper.buildUrlWithParam("getgroup", "groupid", id);
		} else {
			requestURL = IMUserHelper.buildUrlWithParam("getroom", "roomid", id);
		}
		String response = HttpUtil.doGet(requestURL);
		boolean result = false;

		if (response != null && response.contains("errorcode")) {
			if ("0".equals(XmlUtil.getNodeValue(response, "errorcode"))) {
				// The errorcode element is stripped from the response body, and the rest is
				// wrapped in an item element before it is parsed into models.
				String content = "<item>" + XmlUtil.getNodeContent(response, "response").replace("<errorcode>0</errorcode>", "") + "</item>";
				if ("1".equals(chatType)) {
					List<IMGroupInfoModel> groups = JsonUtils.parseList(content, IMGroupInfoModel.class);
					IMDatabase.saveGroups(groups);
					result = true;
				} else {
					List<IMRoomInfoModel> rooms = JsonUtils.parseList(content, IMRoomInfoModel.class);
					IMDatabase.saveRooms(rooms);
					result = true;
				}
			}
		}

		// True only when errorcode is "0". A null response, a missing errorcode or any other code
		// returns false and leaves the database unchanged.
		return result;
	}

	@Override
	public Object execute() {

		String sequenceId = ConfigManager.getConfigValue("MOAConfigKeys_SequenceId");
		if (TextUtils.isEmpty(sequenceId)) {
			// Without a sequence id no request is made, and BusinessInfo code "0" carries the
			// reason.
			return new JsonParser()
					.parse("{\"ReturnInfo\":{\"Code\":\"1\",\"Description\":\"\"},"
							+ "\"BusinessInfo\":{\"Code\":\"0\",\"Description\":\"SequenceId获取失败,无法同步群组列表!\"}}")
							.getAsJsonObject();
		}
		IMDatabaseHelper dbHelper = IMDatabaseHelper.getInstance();
		String requestURL = IMUserHelper.buildUrl("getgroups", sequenceId);
		Log.i("requestURL", requestURL);
		String response = HttpUtil.doGet(requestURL);
		Log.i("bs", "" + response);
		if (response == null) {
			return new JsonParser()
					.parse("{\"ReturnInfo\":{\"Code\":\"1\",\"Description\":\"\"},"
							+ "\"BusinessInfo\":{\"Code\":\"0\",\"Description\":\"即时通讯服务器异常!\"}}")
							.getAsJsonObject();
		}
		// A response without errorcode, or with a non-zero one, leaves the local groups untouched,
		// and the room sync still runs.
		if (response.contains("errorcode")) {
			if ("0".equals(XmlUtil.getNodeValue(response, "errorcode"))) {
				// A successful answer replaces the local groups; without a groups element the user
				// has none. A failed request keeps them.
				IMDatabase.clearGroups();
				if (response.contains("<groups>")) {
					List<IMGroupInfoModel> groups = JsonUtils.parseList(XmlUtil.getNodeContent(response, "groups"), IMGroupInfoModel.class);
					IMDatabase.saveGroups(groups);
				}
			}
		}

		// 同步讨论组列表
		requestURL = IMUserHelper.buildUrl("getrooms", sequenceId);
		Log.i("requestURL", requestURL);
		response = HttpUtil.doGet(requestURL);
		Log.i("bs", "" + response);
		if (response == null) {
			return new JsonParser()
					.parse("{\"ReturnInfo\":{\"Code\":\"1\",\"Description\":\"\"},"
							+ "\"BusinessInfo\":{\"Code\":\"0\",\"Description\":\"即时通讯服务器异常!\"}}")
							.getAsJsonObject();
		}
		// From here the run ends with BusinessInfo code "1", whether or not either errorcode was
		// "0".
		if (response.contains("errorcode")) {
			if ("0".equals(XmlUtil.getNodeValue(response, "errorcode"))) {
				// Likewise a successful answer replaces the local rooms.
				if (dbHelper != null) {
					// Rows of im_groups with type "2" are removed here. If no helper instance
					// exists, the delete is skipped but the new rooms are still saved.
					dbHelper.getWritableDatabase().delete("im_groups", "type=?", new String[] { "2" });
				}
				if (response.contains("<rooms>")) {
					List<IMRoomInfoModel> rooms = JsonUtils.parseList(
							XmlUtil.getNodeContent(response, "rooms"), IMRoomInfoModel.class);
					IMDatabase.saveRooms(rooms);
				}
			}
		}
		// else, 当前返回的服务器数据为空，保存本地的数据，不需要更改

		return new JsonParser()
				.parse("{\"ReturnInfo\":{\"Code\":\"1\",\"Description\":\"\"},"
						+ "\"BusinessInfo\":{\"Code\":\"1\",\"Description\":\"\"}}").getAsJsonObject();
	}

}
