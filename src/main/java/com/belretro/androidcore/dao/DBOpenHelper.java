/*
 * Extends SQLiteOpenHelper and hands table creation and removal to an Assist given in the
 * constructor. Because the Assist is kept in a static field, the most recently constructed
 * helper's assist serves every instance. When the version increases, onUpgrade drops all tables
 * through the assist and recreates them, so stored rows are discarded. tableIsExist checks the
 * sqlite_master catalog for a table name.
 */
package com.belretro.androidcore.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belretro.androidcore.utils.LogUtil;

/**
 * 利用sqlite数据库进行基础操作
 * 
 * 
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	private static Assist mAssist;
	private static final String TAG = "DBOpenHelper";

	public DBOpenHelper(Context context, String name, int version,
			Assist assist) {
		super(context, name, null, version);
		mAssist = assist;
	}

	/**
	 * 获取表是否存在
	 * 
	 * @param db
	 * @param tableName
	 * @return
	 */
	public boolean tableIsExist(SQLiteDatabase db, String tableName) {
		boolean isExist = false;
		if (db != null && tableName != null) {
			// Counts entries of type table with the given name, which is trimmed first.
			String sql = "select count(*) as c from Sqlite_master where type "
					+ "='table' and name = ? ";

			Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() });

			if (cursor != null && cursor.moveToNext()) {
				int count = cursor.getInt(0);
				cursor.close();
				// The count is at most one per name, so any positive value means the table exists.
				if (count > 0) {
					isExist = true;
				}
			}
		}
		return isExist;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		mAssist.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (db != null && oldVersion < newVersion) {
			LogUtil.i(TAG, "onUpgrade", "数据库由版本 " + oldVersion + " 升级为版本 "
					+ newVersion);
			// Upgrading from version 1 to 2, for example, deletes the old tables and then calls
			// onCreate, so existing data is not migrated.
			mAssist.deleteTables(db);
			onCreate(db);
		} else {
			LogUtil.e(TAG, "onUpgrade", "ERROR:db == null || oldVersion >= newVersion");
		}
	}

	/**
	 * Supplies the schema and the shared helper and database that BaseDAO.setAssist reads after
	 * calling initDAO.
	 */
	public interface Assist {

		String getTableName(int index);

		SQLiteDatabase getDatabase();

		DBOpenHelper getHelper();

		/** 执行创建表格sql语句 */
		void createTables(SQLiteDatabase db);

		/**
		 * 删除原有的表
		 * 
		 * @param db
		 */
		void deleteTables(SQLiteDatabase db);

		/**
		 * 用DAO初始化 {@link DBOpenHelper} 和 {@link SQLiteDatabase}，在此需要依赖注入上下文对象，
		 * 此函数会被 {@link BaseDAO#setAssist} 调用
		 * 
		 * @param context
		 */
		void initDAO(Context context);

	}

}
