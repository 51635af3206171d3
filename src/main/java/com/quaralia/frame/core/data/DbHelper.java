package com.quaralia.frame.core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quaralia.frame.core.app.AppUtil;

/**
 * 框架本地数据库：通讯录人员、部门与信息栏目
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "frame.db";
	private static final int DB_VERSION = 1;

	private static DbHelper instance;

	public static synchronized DbHelper getInstance() {
		if (instance == null) {
			instance = new DbHelper(AppUtil.getApplicationContext());
		}
		return instance;
	}

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MOA_User (UserGuid TEXT, LoginID TEXT, DisplayName TEXT, OUGuid TEXT,"
				+ " OrderNumber TEXT, Title TEXT, TelephoneOffice TEXT, TelephoneHome TEXT, Mobile TEXT,"
				+ " Email TEXT, Sex TEXT, Fax TEXT, PostalAddress TEXT, PostalCode TEXT, PhotoUrl TEXT,"
				+ " Description TEXT, ShortMobile TEXT, QQNumber TEXT, NTXExtNumber TEXT, NamePYShou TEXT,"
				+ " SequenceId TEXT, Mark TEXT)");
		db.execSQL("CREATE TABLE MOA_OU (OUGuid TEXT, OUName TEXT, ParentOUGuid TEXT, OrderNumber TEXT)");
		db.execSQL("CREATE TABLE MOA_Webinfo_Category (CategoryGuid TEXT, CategoryName TEXT,"
				+ " ParentCategoryGuid TEXT, IsTongzhiGongGao TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有第 1 版，没有需要升级的表
	}
}
