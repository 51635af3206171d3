/*
 * Stores and reads the info-site category tree in the MOA_Webinfo_Category table. It parses the
 * site's JSON replies for article lists, article details and comments, and it builds an article
 * page as HTML. The parse methods catch their own exceptions and return what they had built so
 * far: an empty list, or a null or partly filled detail. buildArticleHtml combines a parsed detail
 * and comment list with two format templates, looks up each commenter's unit through MOA_User and
 * MOA_OU, and escapes text fields with TextUtils.htmlEncode.
 */
package com.quaralia.mobileoa.action;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quaralia.frame.core.data.DbHelper;
import com.quaralia.frame.core.utils.JsonUtil;
import com.quaralia.mobileoa.model.MOAWebInfoCateGoryModel;
import com.quaralia.mobileoa.model.MOAWebInfoDetailModel;
import com.quaralia.mobileoa.model.MOAWebInfoFeedBackModel;
import com.quaralia.mobileoa.model.MOAWebInfoModel;
import com.quaralia.mobileoa.model.MOAWebInfolAttachModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class WebInfoHelper {

	/**
	 * 保存栏目表
	 */
	public static void saveCategories(JsonObject result) {
		try {
			JsonObject UserArea = result.getAsJsonObject("UserArea");
			Class listClass = (UserArea.get("CateGoryList")).getClass();

			if (JsonArray.class == listClass) {
				List<MOAWebInfoCateGoryModel> categoryList = JsonUtil.parseList(
						UserArea.getAsJsonArray("CateGoryList"),
						MOAWebInfoCateGoryModel.class, "CateGoryInfo");
				SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
				// The table is replaced only when the reply holds at least one category. An empty
				// or non-array list keeps the rows already stored.
				if (categoryList != null && categoryList.size() > 0) {
					db.execSQL("delete from MOA_Webinfo_Category");

					for (int i = 0; i < categoryList.size(); i++) {
						MOAWebInfoCateGoryModel category = categoryList.get(i);
						// The insert has no column list, so the four values must match the table's
						// column order: guid, name, parent guid, notice flag.
						db.execSQL(
								"INSERT INTO MOA_Webinfo_Category VALUES(?,?,?,?)",
								new String[] { category.CategoryGuid,
										category.CategoryName,
										category.ParentCategoryGuid,
										category.IsTongzhiGongGao });
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取子栏目
	 */
	public static List<MOAWebInfoCateGoryModel> queryCategories(String parentGuid) {
		String sql = "SELECT CategoryGuid,CategoryName,ParentCategoryGuid,IsTongzhiGongGao FROM MOA_Webinfo_Category WHERE ParentCategoryGuid=?";
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		// The helper's writable database is used for this read too. An empty result gives an empty
		// list, never null.
		Cursor cursor = db.rawQuery(sql, new String[] { parentGuid });
		List<MOAWebInfoCateGoryModel> cateGoryList = new ArrayList<MOAWebInfoCateGoryModel>();
		while (cursor.moveToNext()) {
			MOAWebInfoCateGoryModel cateGory = new MOAWebInfoCateGoryModel();
			cateGory.CategoryGuid = cursor.getString(0);
			cateGory.CategoryName = cursor.getString(1);
			cateGory.ParentCategoryGuid = cursor.getString(2);
			cateGory.IsTongzhiGongGao = cursor.getString(3);
			cateGoryList.add(cateGory);
		}
		cursor.close();
		return cateGoryList;
	}

	/**
	 * 获取栏目下的内容
	 */
	public static List<MOAWebInfoModel> parseInfoList(Object param) {
		List<MOAWebInfoModel> list = new ArrayList<MOAWebInfoModel>();
		try {
			JsonObject result = (JsonObject) param;
			JsonObject UserArea = result.getAsJsonObject("UserArea");
			Class listClass = (UserArea.get("InfoList")).getClass();

			if (JsonArray.class == listClass) {
				list = JsonUtil.parseList(UserArea.getAsJsonArray("InfoList"),
						MOAWebInfoModel.class, "Info");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 获取内容详情
	 */
	public static MOAWebInfoDetailModel parseInfoDetail(Object param) {
		MOAWebInfoDetailModel detail = null;
		try {
			JsonObject result = (JsonObject) param;
			JsonObject UserArea = result.getAsJsonObject("UserArea");
			JsonObject SigleInfoRecord = UserArea
					.getAsJsonObject("SigleInfoRecord");
			detail = JsonUtil.parseObject(SigleInfoRecord,
					MOAWebInfoDetailModel.class);

			// AttachFiles is optional. A non-array value leaves attachList as parseObject produced
			// it.
			Class listClass = (SigleInfoRecord.get("AttachFiles")).getClass();
			if (JsonArray.class == listClass) {
				detail.attachList = JsonUtil.parseList(
						SigleInfoRecord.getAsJsonArray("AttachFiles"),
						MOAWebInfolAttachModel.class, "SingleFile");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detail;
	}

	/**
	 * 获取评论
	 */
	public static List<MOAWebInfoFeedBackModel> parseFeedBackList(Object param) {
		List<MOAWebInfoFeedBackModel> list = new ArrayList<MOAWebInfoFeedBackModel>();
		try {
			JsonObject result = (JsonObject) param;
			JsonObject UserArea = result.getAsJsonObject("UserArea");
			Class listClass = (UserArea.get("FeedBackList")).getClass();

			if (JsonArray.class == listClass) {
				list = JsonUtil.parseList(UserArea.getAsJsonArray("FeedBackList"),
						MOAWebInfoFeedBackModel.class, "FeedBack");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 获取上级栏目语句
	 */
	public static String queryParentCategory(String categoryId) {
		// An empty id returns null at once, while an id with no matching row returns an empty
		// string. Callers must handle both.
		if ("".equals(categoryId))
			return null;
		String sql = "SELECT ParentCategoryGuid FROM MOA_Webinfo_Category WHERE CategoryGuid=?";
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { categoryId });
		String parentCategory = "";
		if (cursor.moveToNext()) {
			parentCategory = cursor.getString(0);
		}
		cursor.close();
		return parentCategory;
	}

	/**
	 * 查询评论用户所在OU
	 */
	public static String queryOuName(String userId) {
		// The user's OUGuid is resolved inside the query. An unknown user or unit gives an empty
		// string.
		String sql = "SELECT OUName FROM MOA_OU WHERE OUGuid = (SELECT OUGuid FROM MOA_User WHERE UserGuid=?)";
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { userId });
		String ouName = "";
		if (cursor.moveToNext()) {
			ouName = cursor.getString(0);
		}
		cursor.close();
		return ouName;
	}

	// 拼接信息站内容
	public static String buildArticleHtml(List<MOAWebInfoFeedBackModel> list,
			MOAWebInfoDetailModel detailinfo, String feedBackHtmlModel,
			String infoHtmlModel, String machineType) {

		String feedback = "";
		// A null list produces a page with no comments instead of an error.
		if (list == null) {
		} else {
			for (MOAWebInfoFeedBackModel info : list) {
				info.FeedBackContent = escapeFeedback(info.FeedBackContent);
				String ouName = WebInfoHelper.queryOuName(info.UserGuid);
				// feedBackHtmlModel takes five %s in order: avatar URL, display name, unit name,
				// comment content and time. The content is not escaped again because
				// escapeFeedback has already done so above.
				feedback += String.format(feedBackHtmlModel,
						AvatarUrlBuilder.getAvatarUrl(info.UserGuid),
						escapeText(info.DispName), escapeText(ouName), 
						info.FeedBackContent, escapeText(info.BackTime));
			}
		}
		// Newlines are replaced after formatting, so line breaks inside the template also become
		// <br>.
		String replys = feedback.replace("\n", "<br>");
		detailinfo.content = detailinfo.content.replace("\n", "<br>");
		// machineType "1" selects mail2.css; any other value selects mail.css.
		String htmlCSS = machineType.equals("1")?"mail2.css":"mail.css";
		// infoHtmlModel takes six %s: stylesheet, title, poster, date, content and replies. The
		// article content goes in unescaped, apart from the <br> conversion.
		return String.format(infoHtmlModel,htmlCSS,escapeText(detailinfo.title),
				escapeText(detailinfo.postUserName),escapeText(detailinfo.infoDate),
				detailinfo.content, replys);
	}

	public static String escapeText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * 评论、反馈内容转义后只保留服务端的段落标记，段落加上class reply-con
	 */
	public static String escapeFeedback(String content) {
		// For example, "<p>a&b</p>" is encoded to "&lt;p&gt;a&amp;b&lt;/p&gt;" and then becomes
		// "<p class=\"reply-con\">a&amp;b</p>". Only exact p tags without attributes are restored;
		// every other tag stays as escaped text.
		return escapeText(content).replace("&lt;p&gt;", "<p class=\"reply-con\">")
				.replace("&lt;/p&gt;", "</p>");
	}

}
