/*
 * Describes the app's SQLite database, which holds a single "files" table, for the DBOpenHelper it
 * hands itself to. The helper calls back into createTables and deleteTables. initDAO must run
 * first: it opens the database, runs an upgrade when the table is missing, and stores the context
 * that getHelper needs to build a helper later.
 */
package com.belretro.yjxyuetv.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belretro.androidcore.dao.DBOpenHelper;
import com.belretro.androidcore.utils.LogUtil;

public class MyDatabaseAssist implements DBOpenHelper.Assist{

    public static final String TAG = "MyDatabaseAssist";

    /**
     * Index of the files table in TABLE_NAME; INDEX below points at the same entry.
     */
    public static final int TN_INDEX_FILES = 0;
    public static final String[] TABLE_NAME = new String[]{
            "files",
    };

    private static final String DATABASE_NAME = "belretro_yue_TV.db";
    private static final int VERSION = 1;
    private static final int INDEX = 0;

    private DBOpenHelper helper;
    private SQLiteDatabase db;
    private Context context;

    /**
     * Static monitor shared by all instances, so initDAO and getHelper never run concurrently,
     * even across instances.
     */
    protected static byte[] LOCK = new byte[0];


    @Override
    public void createTables(SQLiteDatabase db) {

        // One row per shared file: sender and receiver ids, remote and local paths, type, size,
        // send time, status, and the collect and read flags.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME[TN_INDEX_FILES] +
                "(id integer primary key," +
                "msgId\t    nvarchar(36), " +
                "fromId   nvarchar(36)," +
                "toId  \tnvarchar(36)," +
                "netPath \t nvarchar(1024)," +
                "localPath nvarchar(1024)," +
                "text nvarchar(512)," +
                "type integer," +
                "size integer," +
                "sendTime integer," +
                "descri nvarchar(512)," +
                "status integer," +
                "isColect  integer," +
                "isRead integer)");

    }

    @Override
    public void deleteTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + TABLE_NAME[TN_INDEX_FILES]);
    }

    @Override
    public void initDAO(Context context) {
        synchronized (LOCK){
            this.context = context;
            helper = new DBOpenHelper(context,DATABASE_NAME,VERSION,this);
            db = helper.getWritableDatabase();

            //1,检查表是否存在
            if(!helper.tableIsExist(db, TABLE_NAME[INDEX])){
                LogUtil.i(TAG, "initDAO", TABLE_NAME[INDEX] + "表不存在！");
                //2,升级数据库
                int ver = db.getVersion();
                // Passes the database's current version and one higher, so the helper's upgrade
                // path runs even when the version number has not changed.
                helper.onUpgrade(db, ver, ver + 1);
            }
            // Closed, as after every DAO operation, which reopens it from the helper. helper is
            // not cleared, so getHelper afterwards returns this same instance rather than a new one.
            if(helper != null){
                helper.close();
            }
        }
    }

    @Override
    public String getTableName(int index) {

        // Only index 0 is valid, since TABLE_NAME holds one name; any other index throws.
        if (index < 0 || index >= TABLE_NAME.length) {
            throw new IllegalArgumentException(
                    "index 越界: index is " + index + ", but size is "+ TABLE_NAME.length);
        }

        return TABLE_NAME[index];
    }

    @Override
    public DBOpenHelper getHelper() {
        synchronized (LOCK){
            // Returns null if initDAO has not yet stored a context.
            if(helper == null && context != null){
                helper = new DBOpenHelper(context,DATABASE_NAME,VERSION,this);
            }
            return helper;
        }
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return db;
    }
}
