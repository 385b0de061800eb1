/*
 * Provides generic SQLite lookup, save, update and delete by an entity's id column, for subclasses
 * that set tableName. The helper, database and assist are static, so every DAO instance shares
 * them, and setAssist must run before any query because each method calls
 * helper.getWritableDatabase(). Every database step runs inside a block synchronized on the shared
 * LOCK. Each method closes the helper in its finally block, so the database is reopened on every
 * call. save picks insert or update by calling isExist first.
 */
package com.belretro.androidcore.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belretro.androidcore.bean.Entity;
import com.belretro.androidcore.utils.LogUtil;

/**
 * 基础数据库访问对象
 * 
 * 
 * @param <T>
 *            数据表字段对应实体类型
 */
public abstract class BaseDAO<T extends Entity> {
	/**
	 * Shared by all DAO instances; assigned from the assist in setAssist.
	 */
	protected static DBOpenHelper helper;
	/**
	 * Reassigned from helper.getWritableDatabase() at the start of each operation.
	 */
	protected static SQLiteDatabase db;
	private static DBOpenHelper.Assist assist;
	/**
	 * Context handed to the assist's initDAO when setAssist runs.
	 */
	private Context mContext;
	/**
	 * Concatenated directly into every SQL statement, so subclasses must set it before calling any
	 * method.
	 */
	protected String tableName;

	// 多线程访问锁对象
	protected static byte[] LOCK = new byte[0];

	public BaseDAO(Context context) {
		synchronized (LOCK) {
			mContext = context;
		}
	}

	/**
	 * 是否存在
	 * 
	 * @param obj
	 * @return
	 */
	public boolean isExist(T obj) {
		Cursor cursor = null;
		// An entity without an id counts as absent, so save goes on to insert it and delete
		// reports success.
		if (obj == null || obj.getId() == null) {
			LogUtil.i(obj == null ? "BasicDAO" : obj.getClass().getName(), "isExist",
					"不存在该对象: obj == null || obj.getId() == null");
			return false;
		}
		synchronized (LOCK) {
			try {
				db = helper.getWritableDatabase();
				LogUtil.i(obj.getClass().getName(), "isExist", "obj = "
						+ obj.toString());
				cursor = db.rawQuery("select * from " + tableName
						+ " where id = ?", new String[] { obj.getId()
						.toString() });
				// Any matching row is enough; a query that throws falls through to return false.
				if (cursor.moveToNext()) {
					LogUtil.i(obj.getClass().getName(), "isExist",
							"存在该对象: cursor != null && cursor.moveToNext()");
					return true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// Closing the helper also closes the database, so the next operation reopens it.
				if (helper != null) {
					helper.close();
				}
			}
			return false;
		}
	}

	/**
	 * 保存实体数据
	 * 
	 * @param obj
	 * @return 如果返回的是 -1 且 {@link isExist} 为 false 则保存失败，返回的是
	 *         -2，说明该数据已经存在，更新完成
	 */
	public long save(T obj) {
		if (obj == null) {
			LogUtil.i("BasicDAO", "save", "要保存的对象为空");
			return -1;
		}
		// isExist takes and releases the lock itself, so the insert-or-update choice and the write
		// are two separate locked steps.
		if (!isExist(obj)) {
			ContentValues values = obj.getContentValues();
			// The id is added to the insert values explicitly, while update relies on
			// getContentValues alone.
			values.put("id", obj.getId());
			LogUtil.i(obj.getClass().getName(), "save",
					"不存在该对象: isExist(obj) == false");
			synchronized (LOCK) {
				try {
					db = helper.getWritableDatabase();
					// insert returns the new row id, or -1 if the insert fails.
					return db.insert(tableName, null, // 通常设置为null即可
							values); // 插入数据库
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (helper != null) {
						helper.close();
					}
				}
				return -1;
			}
		} else {
			// Example: updating one existing row gives rows = 1 and save returns -2; zero rows or
			// a failed update (-1) gives -1.
			int rows = update(obj);
			if (rows > 0) {
				return -2;
			}
			return -1;
		}
	}

	/**
	 * 根据实体里面的id更新
	 * 
	 * @param obj
	 * @return
	 */
	protected int update(T obj) {
		// Expects obj and its id to be non-null; save only calls it after isExist has confirmed
		// both.
		synchronized (LOCK) {
			try {
				ContentValues values = obj.getContentValues();
				db = helper.getWritableDatabase();
				return db.update(tableName, // 第一个参数是表名，
						values, // 第二个参数是ContentValues对象,
						"id = ?", // 第三个参数是where子句
						new String[] { obj.getId().toString() });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (helper != null) {
					helper.close();
				}
			}
		}
		// Reached only when the update throws SQLException.
		return -1;
	}

	/**
	 * 删除表中与实体对象一样且id相同的记录
	 * 
	 * @param obj
	 *            要删除的实体对象
	 * @return
	 */
	public boolean delete(T obj) {
		// A missing or id-less entity counts as already deleted, so true is returned without
		// touching the database.
		if (isExist(obj)) {
			synchronized (LOCK) {
				try {
					db = helper.getWritableDatabase();
					// execSQL returns nothing, so true means no exception was thrown, not that a
					// row was removed.
					db.execSQL("delete from " + tableName + " where id = ?",
							new String[] { obj.getId().toString() });
					return true;
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (helper != null) {
						helper.close();
					}
				}
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * 根据id查询
	 * 
	 * @param id
	 *            带有id的实体
	 * @return id对应的实体
	 */
	public T loadById(T id) {
		// The argument serves as a template: its id selects the row and its parse builds the
		// result.
		if (id.getId() == null) {
			return null;
		}
		T obj = null;
		synchronized (LOCK) {
			try {
				db = helper.getWritableDatabase();
				Cursor cursor = db.rawQuery("select * from " + tableName
						+ " where id = ?",
						new String[] { id.getId().toString() });
				if (cursor != null && cursor.moveToNext()) {
					// Only the first matching row is parsed; null is returned when no row matches
					// or the query throws.
					obj = (T) id.parse(cursor);
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (helper != null) {
					helper.close();
				}
			}
			return obj;
		}
	}

	public DBOpenHelper.Assist getAssist() {
		return assist;
	}

	public void setAssist(DBOpenHelper.Assist assist) {
		// The assist is stored statically, and helper and db are taken from it after initDAO, so
		// the change affects every DAO.
		BaseDAO.assist = assist;
		synchronized (LOCK) {
			BaseDAO.assist.initDAO(mContext);
			helper = BaseDAO.assist.getHelper();
			db = BaseDAO.assist.getDatabase();
		}
	}
}
