/*
 * Opens a separate SQLite file for each logged-in user, named from the UserGuid config value, and
 * creates the message, session, group and member tables at version 1.
 */
package com.quaralia.mobileim.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quaralia.frame.core.app.AppUtil;
import com.quaralia.frame.core.data.config.ConfigManager;

/**
 * 即时通讯本地数据库，每个登录用户一个库
 */
public class IMDatabaseHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;

	private static IMDatabaseHelper instance;

	private IMDatabaseHelper(Context context, String name) {
		super(context, name, null, DB_VERSION);
	}

	/**
	 * 当前登录用户的数据库
	 */
	public static synchronized IMDatabaseHelper getInstance() {
		// A UserGuid of "u1" gives "im_u1.db".
		String name = "im_" + ConfigManager.getConfigValue("MOA_KEY_UserGuid") + ".db";
		// When the configured user changes, the next call builds a new helper for the new file.
		if (instance == null || !name.equals(instance.getDatabaseName())) {
			instance = new IMDatabaseHelper(AppUtil.getApplicationContext(), name);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column is TEXT, so flags and sizes are stored as strings; the autoincrement _id
		// gives the insertion order that IMDatabase uses for paging.
		db.execSQL("CREATE TABLE im_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, MsgId TEXT, Content TEXT,"
				+ " SendTime TEXT, SenderUserId TEXT, ReceiverUserId TEXT, ChatType TEXT, MsgType TEXT, IsShow TEXT,"
				+ " IsSend TEXT, FileState TEXT, FileSize TEXT, Duration TEXT)");
		db.execSQL("CREATE INDEX im_messages_msgid ON im_messages (MsgId)");
		db.execSQL("CREATE INDEX im_messages_chat ON im_messages (ChatType, ReceiverUserId, SenderUserId)");
		// The key keeps one session row per peer and chat type, so replace updates LastTime in
		// place.
		db.execSQL("CREATE TABLE im_sessions (FriendId TEXT, ChatType TEXT, LastTime TEXT, PRIMARY KEY (FriendId, ChatType))");
		db.execSQL("CREATE TABLE im_groups (groupid TEXT, groupname TEXT, type TEXT, UNIQUE (groupid, type))");
		db.execSQL("CREATE TABLE im_group_members (groupid TEXT, type TEXT, memberid TEXT, name TEXT, ismanager TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
