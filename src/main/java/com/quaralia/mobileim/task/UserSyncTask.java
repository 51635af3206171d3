/*
 * Refreshes one colleague's profile in the local MOA_User table, starting from an IM user id.
 * syncUser first asks the IM server for that user's userguid, then calls the
 * Address_GetUserDetail_V6 service with the current user's guid and the looked-up guid, and hands
 * the returned UserInfo to saveUser. Every step must succeed for true to be returned; any failure
 * leaves the table unchanged.
 */
package com.quaralia.mobileim.task;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.frame.core.http.HttpUtil;
import com.quaralia.frame.core.utils.JsonUtil;
import com.quaralia.frame.core.utils.PinyinUtils;
import com.quaralia.frame.core.xml.XmlUtil;
import com.quaralia.mobileim.storage.IMUserHelper;
import com.quaralia.mobileoa.action.AvatarUrlBuilder;
import com.quaralia.mobileoa.model.MOAUserModel;
import com.quaralia.mobileoa.utils.MOABaseInfo;
import com.google.gson.JsonObject;

/**
 * 根据UserId同步服务器人员信息
 * 
 */
public class UserSyncTask {

	/**
	 * The user's earlier row, if any, is replaced by the new one.
	 */
	private static void saveUser(MOAUserModel model) {
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();

		ContentValues initialValues = new ContentValues();

		initialValues.put("UserGuid", model.UserGuid);
		initialValues.put("LoginID", model.LoginID);
		initialValues.put("DisplayName", model.DisplayName);
		initialValues.put("OUGuid", model.OUGuid);
		initialValues.put("OrderNumber", model.OrderNumber);
		initialValues.put("Title", model.Title);
		initialValues.put("TelephoneOffice", model.TelephoneOffice);
		initialValues.put("TelephoneHome", model.TelephoneHome);
		initialValues.put("Mobile", model.Mobile);
		initialValues.put("Email", model.Email);
		initialValues.put("Sex", model.Sex);
		initialValues.put("Fax", model.Fax);
		initialValues.put("PostalAddress", model.PostalAddress);
		initialValues.put("PostalCode", model.PostalCode);
		initialValues.put("PhotoUrl", model.PhotoUrl);
		initialValues.put("Description", model.Description);
		initialValues.put("ShortMobile", model.ShortMobile);
		initialValues.put("QQNumber", model.QQNumber);
		initialValues.put("NTXExtNumber", model.NTXExtNumber);
		// NamePYShou is derived from DisplayName each time, overwriting whatever the model held.
		// If the conversion throws, an empty string is stored.
		try {
			model.NamePYShou = PinyinUtils.toPinyinInitials(model.DisplayName);
		} catch (Exception e) {
			model.NamePYShou = "";
		}
		initialValues.put("NamePYShou", model.NamePYShou);

		initialValues.put("SequenceId", model.SequenceId);
		initialValues.put("Mark", model.Mark);

		db.delete("MOA_User", "UserGuid=?", new String[] { model.UserGuid });
		db.insert("MOA_User", null, initialValues);
	}

	/**
	 * 从服务器获取人员信息并更新本地数据库
	 * 
	 * @param userId
	 *            即时通讯用户ID
	 * @return true：成功；否则，失败
	 */
	public static boolean syncUser(String userId) {
		// Only the userguid field is requested, because the IM id is used solely to find the guid
		// for the detail service.
		String requestURL = IMUserHelper.buildUrl("getuser", userId) + "&fields=userguid";
		Log.i("requestURL", requestURL);
		String response = HttpUtil.doGet(requestURL);
		Log.i("bs", "" + response);

		if (response != null && response.contains("errorcode")) {
			if ("0".equals(XmlUtil.getNodeValue(response, "errorcode"))) {
				if (response.contains("<userguid>")) {
					String userGuid = XmlUtil.getNodeValue(response, "userguid");
					if (!TextUtils.isEmpty(userGuid)) {
						JsonObject jobj = new JsonObject();
						// UserGuid is the signed-in user; ViewUserGuid is the person being looked
						// up.
						jobj.addProperty("UserGuid", MOABaseInfo.getUserGuid());
						jobj.addProperty("ViewUserGuid", userGuid);

						JsonObject result = AvatarUrlBuilder
								.callService(jobj, "Address_GetUserDetail_V6");
						// A rejected service answer returns false without touching the table.
						if (AvatarUrlBuilder.checkResult(result, false,
								AppUtil.getApplicationContext())) {
							JsonObject userArea = result.getAsJsonObject("UserArea");
							// Only a UserArea holding UserInfo is parsed and saved; otherwise the
							// method falls through to false.
							if (userArea.has("UserInfo")) {
								MOAUserModel model = JsonUtil
										.parseObject(userArea.getAsJsonObject("UserInfo"),
												MOAUserModel.class);
								saveUser(model);
								return true;
							}
						}
					}
				}
			}
		}

		// False also covers a null response, a missing or non-zero errorcode, and a missing or
		// empty userguid.
		return false;
	}
}
