/*
 * Stores and queries PutyFile rows in one SQLite table, which MyDatabaseAssist names at
 * TN_INDEX_FILES, and keys most reads on the receiver toId. Every instance method holds LOCK while
 * it works. Inside the lock it gets db from helper.getWritableDatabase(), runs one statement, and
 * closes helper in a finally block, so each call opens the database afresh. Read methods filter by
 * toId and usually by status, the isRead or isColect flag, type and an optional fromId. They turn
 * each cursor row into a PutyFile through PutyFile.parse. Blank arguments or a caught SQLException
 * give an empty list, -1 for writes, or null or an empty object for single-row lookups, depending
 * on the method.
 */
package com.belretro.yjxyuetv.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.belretro.androidcore.dao.BaseDAO;
import com.belretro.androidcore.dao.DBOpenHelper;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxyuetv.bean.IShare;
import com.belretro.yjxyuetv.bean.PutyFile;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *
 * 芬享音频消息数据库操纵类
 */

public class PutyFileDAOImpl extends BaseDAO<PutyFile>{
    /**
     * Log tag passed to LogUtil.i by every method here that logs its SQL text.
     */
    private static  final String  TAG ="PutyFileDAOImpl";

    /**
     * Private, so instances come only from getInstance. db, helper, LOCK and tableName are not
     * declared in this class and come from BaseDAO.
     */
    private PutyFileDAOImpl(Context context) {
        super(context);
        // tableName is read from the same assist given to setAssist, so every query in this class
        // targets the table that assist names at TN_INDEX_FILES.
        DBOpenHelper.Assist assist = new MyDatabaseAssist();
        super.setAssist(assist);
        tableName = assist.getTableName(MyDatabaseAssist.TN_INDEX_FILES);
    }

    /**
     * Each call builds and returns a new instance rather than a cached one. The lock only guards
     * construction, and every method later takes the same LOCK again.
     */
    public static PutyFileDAOImpl getInstance(Context context){
        synchronized (LOCK) {
            return new PutyFileDAOImpl(context);
        }
    }


    /**
     * 根据netPath判断消息数据是否存在
     * @param netPath
     * @return
     */
    public boolean isMsgExist(String netPath) {
        // Returns true when at least one row has this netPath under any toId. Returns false when
        // none matches or a SQLException is caught. The return inside try still runs the finally
        // block, so the cursor and helper are closed on every path.
        Cursor cursor = null;
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                // netPath is bound as a selection argument. Android rejects a null bind value with
                // IllegalArgumentException, which is not a SQLException, so it leaves the method
                // uncaught.
                cursor = db.rawQuery("select netPath from " + tableName + " where netPath = ?", new String[]{netPath});
                if (cursor == null) {
                    return false;
                } else if (cursor.moveToNext()) {
                    return true;
                } else {
                    return false;
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }

            // Reached only after a caught SQLException, because each branch of the if chain inside
            // try returns first.
            return false;
        }
    }

    /**
     * 根据消息的id修改消息的读取状态，改为已读
     * @param msgId
     * @return 修改的消息数目
     */
    public int updateIsRead(String msgId){
        // Sets isRead to 1 on every row with this msgId under any toId and returns how many rows
        // changed, or 0 when none match. Rows already marked read are counted too, since the WHERE
        // clause does not test isRead.
        synchronized (LOCK) {

            try {
                db = helper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("isRead", 1);
                return db.update(tableName, cv, "msgId = ?", new String[]{msgId});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            // -1 is returned only after a caught SQLException. This keeps it apart from 0, which
            // means no row matched.
            return -1;
        }
    }

    /**
     * 分页并按发送时间升序查询所有的未读语音消息数据
     * @param pageSize
     * @param pageNum
     * @param toId
     * @return
     */
    public List<PutyFile> getUnReadPutyFiles(int pageSize,int pageNum,String toId) {
        // A blank toId, a pageSize of 0 or less, or a negative pageNum return an empty list at
        // once, without taking the lock or opening the database.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || pageNum < 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                // Selects rows with status 5 and isRead 0 for toId, oldest sendTime first. pageNum
                // goes into OFFSET as a row count, not a page index: pageSize 10 with pageNum 2
                // skips 2 rows and returns rows 3 to 12 of the ordering.
                cursor = db.rawQuery("select * from " + tableName +
                        " where status = 5 and isRead = 0 " + " and toId = ?" + " ORDER BY sendTime ASC " +
                        " limit " + pageSize + " offset " + pageNum, new String[]{toId});
                // parse is called on the PutyFile made before the loop, and each returned object
                // is appended, so the list keeps cursor order.
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }
            // After a caught SQLException the list holds whatever rows were parsed before the
            // failure, possibly none.
            return putyFiles;
        }
    }

    /**
     * 根据发送者的id 分页并按发送时间升序查询所有的未读语音消息数据
     * @param pageSize
     * @param pageNum
     * @param fromId
     * @param toId
     * @return
     */
    public List<PutyFile> getUnReadPutyFiles(int pageSize,int pageNum,String fromId,String toId){
        // Same query as the toId-only overload, narrowed further to one sender. A blank fromId
        // also returns an empty list before the lock.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || pageNum < 0 || StringUtils.isTrimedEmpty(fromId)||StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                // Bind arguments follow placeholder order: fromId for the first question mark,
                // toId for the second.
                cursor = db.rawQuery("select * from " + tableName +
                                " where fromId = ?" + " and status = 5 and isRead = 0 " + " and toId = ?" + " ORDER BY sendTime ASC " +
                                " limit " + pageSize + " offset " + pageNum,
                        new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * 分页并按发送时间降序查询所有的已读语音消息数据
     * @param pageSize
     * @param pageNum
     * @param toId
     * @return
     */
    public List<PutyFile> getReadedPutyFiles(int pageSize,int pageNum,String toId){
        // Read rows come newest sendTime first, the reverse of the unread queries. Paging uses the
        // same OFFSET-as-row-count rule.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || pageNum < 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                // The status filter here comes from PutyFile.STATUS_DOWNLOAD_SUCCESS, where the
                // sibling queries write the literal 5.
                sql.append(" where status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" and isRead = 1") ;
                sql.append(" and toId = ?");
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ");
                sql.append(pageSize);
                sql.append(" offset ");
                sql.append(pageNum);

                // The SQL text is finished before the database is opened, so only toId remains to
                // bind.
                db = helper.getWritableDatabase();

                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }

            return putyFiles;
        }
    }

    /**
     * 根据发送者的id 分页并按发送时间降序查询所有的已读语音消息数据
     * @param pageSize
     * @param pageNum
     * @param fromId
     * @param toId
     * @return
     */
    public List<PutyFile> getReadedPutyFiles(int pageSize,int pageNum,String fromId,String toId){
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || pageNum < 0 || StringUtils.isTrimedEmpty(fromId)||StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                // Literal status 5 and isRead 1, newest first, with fromId and toId bound in that
                // order and pageNum used as a row offset.
                db = helper.getWritableDatabase();
                cursor = db.rawQuery("select * from " + tableName +
                                " where fromId = ?" + " and status = 5 and isRead = 1 " + " and toId = ?" + " ORDER BY sendTime DESC " +
                                " limit " + pageSize + " offset " + pageNum,
                        new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }
            return putyFiles  ;
        }
    }

    /**
     * 分页查询所有收藏的语音
     * @param pageSize
     * @param pageNum
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesCollected(int pageSize,int pageNum,String toId){
        // Selects rows with isColect 1 (the column spelling as stored) and status 5 for toId,
        // newest first. Read state is not tested, so collected rows appear whether read or not.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || pageNum < 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                cursor = db.rawQuery("select * from " + tableName +
                        " where status = 5 and isColect = 1 " + " and toId = ?" + " ORDER BY sendTime DESC " +
                        " limit " + pageSize + " offset " + pageNum, new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * 根据发送者的id 分页查询所有收藏的语音
     * @param pageSize
     * @param pageNum
     * @param fromId
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesCollected(int pageSize,int pageNum ,String fromId,String toId){
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || pageNum < 0 ||StringUtils.isTrimedEmpty(fromId)|| StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                // Collected rows from one sender to toId. fromId is bound before toId to match
                // placeholder order.
                cursor = db.rawQuery("select * from " + tableName +
                        " where fromId = ?" +" and status = 5 and isColect = 1 " + " and toId = ?" + " ORDER BY sendTime DESC " +
                        " limit " + pageSize + " offset " + pageNum, new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * 查询大于指定时间的前几条收藏数据
     * @param pageSize
     * @param mTime
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimePreviousCollected(int pageSize,long mTime,String toId){
        // There is no pageNum, because mTime sets the window. Only pageSize and toId are checked
        // before the query.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {

                db = helper.getWritableDatabase();
                // sendTime above mTime, ordered newest first, then cut to pageSize, so the result
                // is the newest rows after mTime, not those nearest it. Example: collected rows at
                // 10, 20, 30 and 40, mTime 15 and pageSize 2 give 40 then 30.
                cursor = db.rawQuery("select * from " + tableName +
                        " where sendTime > " + mTime + " and toId = ?" + " and status = 5 and isColect = 1 " + " ORDER BY sendTime DESC " +
                        " limit " + pageSize, new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
                // After helper.close, db is also closed if it still reports open. The isOpen test
                // stops a second close on a handle that is already closed.
                if (db != null && db.isOpen()) {
                    db.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * 根据发送者id 查询大于指定时间的前几条收藏数据
     * @param pageSize
     * @param mTime
     * @param fromId
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimePreviousCollected(int pageSize,long mTime,String fromId,String toId){
        // Sender-filtered form of the collected window above mTime. fromId and toId are bound in
        // placeholder order, and mTime and pageSize are concatenated as numbers.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(fromId)|| StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {

                // Opened under the lock just before the query. Unlike the toId-only overload, this
                // one closes only the cursor and helper afterwards.
                db = helper.getWritableDatabase();
                cursor = db.rawQuery("select * from " + tableName +
                                " where fromId = ?" + " and sendTime > " + mTime + " and toId = ?" + " and status = 5 and isColect = 1 " + " ORDER BY sendTime DESC " +
                                " limit " + pageSize,
                        new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * 查询小于指定时间的后几条收藏数据
     * @param pageSize
     * @param mTime
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimeNextCollected(int pageSize,long mTime,String toId){
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                // sendTime below mTime, newest first, so the result is the rows just before mTime,
                // nearest first. Example: rows at 10, 20 and 30, mTime 35 and pageSize 2 give 30
                // then 20. Passing 20 as the next mTime then returns 10.
                cursor = db.rawQuery("select * from " + tableName +
                        " where sendTime < " + mTime + " and toId = ?" + " and status = 5 and isColect = 1 " + " ORDER BY sendTime DESC " +
                        " limit " + pageSize, new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * 根据发送者id 查询小于指定时间的后几条收藏数据
     * @param pageSize
     * @param mTime
     * @param fromId
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimeNextCollected(int pageSize,long mTime,String fromId,String toId){
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        // Both fromId and toId have to be non-blank here. pageSize still has to be positive.
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(fromId)||StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                cursor = db.rawQuery("select * from " + tableName +
                                " where fromId = ?" + " and sendTime < " + mTime + " and toId = ?" + " and status = 5 and isColect = 1 " + " ORDER BY sendTime DESC " +
                                " limit " + pageSize,
                        new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * 根据类型分页查询所有未读语音消息数据
     * @param pageSize
     * @param pageNum
     * @param type
     * @param toId
     * @return
     */
    public List<PutyFile> getUnReadPutyFilesWithType(int pageSize,int pageNum,int type,String toId){
        // Unread rows of one type for toId, oldest first, paged with pageNum as a row offset. type
        // is concatenated as an int while toId stays bound.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || pageNum < 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                // The status 5 and isRead 0 filters match the untyped unread query. The only
                // difference is the added type equality.
                cursor = db.rawQuery("select * from " + tableName +
                                " where type = " + type + " and toId = ?" + " and status = 5 and isRead = 0 " + " ORDER BY sendTime ASC " +
                                " limit " + pageSize + " offset " + pageNum,
                        new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * 根据类型及发送者id 分页查询所有未读语音消息数据
     * @param pageSize
     * @param pageNum
     * @param fromId
     * @param type
     * @param toId
     * @return
     */
    public List<PutyFile> getUnReadPutyFilesWithType(int pageSize, int pageNum, String fromId, int type, String toId) {
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        // Only fromId is checked for blankness in this overload. A blank toId still runs the
        // query, and String.valueOf turns a null toId into the bound text null.
        if (pageSize <= 0 || pageNum < 0 || StringUtils.isTrimedEmpty(fromId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                // The SQL is built after the database is opened, unlike getReadedPutyFiles. The
                // order does not change the result, because nothing runs until rawQuery.
                StringBuilder sql = new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where fromId = ?");
                sql.append(" and type = ").append(type);
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" and isRead = 0 ") ;
                sql.append(" ORDER BY sendTime ASC ");
                sql.append(" limit ");
                sql.append(pageSize);
                sql.append(" offset ");
                sql.append(pageNum);

                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                // fromId binds to the first placeholder and toId to the second, matching the
                // append order above.
                cursor = db.rawQuery(sql.toString(), new String[]{fromId, String.valueOf(toId)});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }

            }
            return putyFiles;
        }

    }
    /**
     * 根据类型分页查询所有已读语音消息数据
     * @param pageSize
     * @param pageNum
     * @param type
     * @param toId
     * @return
     */
    public List<PutyFile> getReadedPutyFilesWithType(int pageSize,int pageNum,int type,String toId){
        // Read rows of one type for toId, newest first, with status from
        // PutyFile.STATUS_DOWNLOAD_SUCCESS and pageNum as a row offset.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || pageNum < 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where type = ").append(type) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS) ;
                sql.append(" and isRead = 1") ;
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ");
                sql.append(pageSize);
                sql.append(" offset ");
                sql.append(pageNum);

                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
                if (db != null && db.isOpen()) {
                    db.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * 根据类型及发送者id分页查询所有已读语音消息数据
     * @param pageSize
     * @param pageNum
     * @param fromId
     * @param type
     * @param toId
     * @return
     */
    public List<PutyFile> getReadedPutyFilesWithType(int pageSize,int pageNum,String fromId,int type,String toId){
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        // fromId and toId both have to be non-blank, together with a positive pageSize and a
        // non-negative pageNum.
        if (pageSize <= 0 || pageNum < 0 ||StringUtils.isTrimedEmpty(fromId)||StringUtils.isTrimedEmpty(toId))  {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where fromId = ?");
                sql.append(" and type = ").append(type) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS) ;
                sql.append(" and isRead = 1") ;
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ");
                sql.append(pageSize);
                sql.append(" offset ");
                sql.append(pageNum);
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                // Returns at most pageSize read rows of this type sent by fromId to toId, newest
                // first.
                cursor = db.rawQuery(sql.toString(), new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }
            return putyFiles;
        }

    }

    /**
     * 查询所有的语音文件
     * @param toId 目标id
     * @return
     */
    public List<PutyFile> getPutyFiles(String toId) {
        // Returns every row for toId with no status, flag or type filter and no ORDER BY, so row
        // order is whatever SQLite yields.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                cursor = db.rawQuery("select * from " + tableName + " where toId = ?", new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }
            return putyFiles;
        }
    }

    /**
     * Sets isRead to 1 on the row matched by the share's id column. Returns how many rows changed,
     * 0 if no row has that id, or -1 after a caught SQLException.
     */
    public int updateIsRead(IShare share){
        synchronized (LOCK) {
        try {
            db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("isRead", 1);
            // The id is written into the WHERE clause directly, so exactly the row with that id is
            // updated. share must not be null.
            return db.update(tableName, cv, "id = " + share.getId(), null);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                helper.close();
            }
        }
        return -1;
        }
    }
    /**
     * 检查语音文件是否存在
     * @param item
     * @return true 数据库已经存在
     */
    public boolean isPutyFileExist(PutyFile item) {
        // result starts false, so a caught SQLException in either branch reports that the file
        // does not exist.
        boolean result = false;
        Cursor cursor = null;
        // When the item has a netPath, existence is decided by netPath plus toId. Without one, it
        // is decided by the exact sendTime plus toId. This mirrors the rule in isSame. The item
        // must not be null.
        if(item.getNetPath() !=null){
            synchronized (LOCK) {
                try {
                    db = helper.getWritableDatabase();
                    // Any non-null netPath takes this branch, including an empty string. Only a
                    // null netPath switches to the sendTime test. A null toId fails at binding.
                    cursor = db.rawQuery("select * from " + tableName + " where netPath = ? and toId = ?", new String[]{item.getNetPath(), item.getToId()});
                    if (cursor == null) {
                        result = false;
                    } else if (cursor.moveToNext()) {
                        result = true;
                    } else {
                        result = false;
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (helper != null) {
                        helper.close();
                    }
                }

                return result;
            }
        }else {
            synchronized (LOCK) {
                try {
                    db = helper.getWritableDatabase();
                    // sendTime is bound as its decimal text, so a sendTime of 1500 is compared as
                    // "1500" and only an exact match counts.
                    cursor = db.rawQuery("select * from " + tableName + " where sendTime = ? and toId = ?", new String[]{String.valueOf(item.getSendTime()), item.getToId()});
                    if (cursor == null) {
                        result = false;
                    } else if (cursor.moveToNext()) {
                        result = true;
                    } else {
                        result = false;
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (helper != null) {
                        helper.close();
                    }
                }

                return result;
            }
        }
    }

    /**
     * 收藏或取消收藏一条语音
     * @param item
     * @return 修改的语音文件数目
     */
    public int updateCollected(PutyFile item) {
        // Copies the item's isCollected value into isColect on every row with the same netPath and
        // toId, so one call can set or clear the flag. Returns the changed row count, or -1 after
        // a SQLException.
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("isColect", item.getIsCollected());
                return db.update(tableName, cv, "netPath =? and toId=?", new String[]{item.getNetPath(),item.getToId()});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            return -1;
        }
    }

    /**
     * 修改描述描述字段
     * @param item
     * @param descri
     * @return
     */
    public int updateDescri(PutyFile item, String descri) {
        // Every ".descri" in the item's netPath is removed, and the rest becomes a LIKE prefix.
        // Example: netPath dir/clip.descri gives the pattern dir/clip%, which matches dir/clip.amr
        // and any other netPath starting with dir/clip. A null netPath throws here, before the
        // lock is taken.
        String descriName = item.getNetPath().replace(".descri", "");

        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("descri", descri);
                // Only rows with type 2, 3 or 4 and the same toId get the text. Any % or _ left in
                // descriName also acts as a LIKE wildcard. The return value is the number of rows
                // changed.
                return db.update(tableName, cv, "netPath LIKE ? and type>1 and type<5 and toId = ?", new String[]{descriName + "%", item.getToId()});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            return -1;
        }
    }

    /**
     * 根据获取的描述文件路径推断语音文件路径，再由语音文件路径查询本地语音文件的存放路径
     * @param elderId
     * @param descriName
     * @return
     */
    public PutyFile getDescriFile(String elderId,String descriName){
        // Finds a row whose localPath starts with descriName, whose type equals IShare.TYPE_DESCRI
        // and whose toId is elderId. String.valueOf binds a null elderId as the text null.
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql = new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where localPath LIKE ?");
                sql.append(" and type = ").append(IShare.TYPE_DESCRI);
                sql.append(" and toId = ?");
                LogUtil.i(TAG, "getDescriFile", "sql = " + sql.toString());

                Cursor cursor = db.rawQuery(sql.toString(), new String[]{descriName + "%", String.valueOf(elderId)});

                // With no matching row, the freshly made empty PutyFile is returned rather than
                // null. null comes back only after a caught SQLException.
                PutyFile putyFile = new PutyFile();
                if (cursor != null && cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                }
                // The cursor is closed inside try rather than in finally. That is why it is a
                // local variable declared in this block.
                if (cursor != null) {
                    cursor.close();
                }
                return putyFile;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            return null;
        }
    }

    /**
     * 保存描述文件的保存路径
     * @param item
     * @return
     */
    public int updateDescriPath(PutyFile item){
        // Uses the same prefix rule and type range as updateDescri. It writes the item's localPath
        // into descriPath of the matching rows and returns how many changed, or -1 after a
        // SQLException.
        String descriName = item.getNetPath().replace(".descri", "");
        String descriPath = item.getLocalPath();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("descriPath", descriPath);
                return db.update(tableName, cv, "netPath LIKE ? and type>1 and type<5 and toId = ?", new String[]{descriName + "%", item.getToId()});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            return -1;
        }
    }

    /**
     * 查询下载失败的音频文件
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesDowloadFail(String toId){
        // Selects rows still at PutyFile.STATUS_DOWNLOAD_INIT for toId, oldest sendTime first,
        // with no limit, so the whole backlog comes back in one list.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (StringUtils.isTrimedEmpty(toId) ) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql = new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where status = ");
                sql.append(PutyFile.STATUS_DOWNLOAD_INIT);
                sql.append(" and toId = ?");
                sql.append(" ORDER BY sendTime ASC");
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
            return putyFiles;
        }
    }

    /**
     * 查询大于指定(sendTime)时间的数据
     * @param pageSize
     * @param mTime
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimePrevious(int pageSize,long mTime,String toId){
        // Window query above mTime over rows with PutyFile.STATUS_DOWNLOAD_SUCCESS for toId. It
        // has no read, collect or type filter and gives the newest pageSize rows after mTime.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(toId) ) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                // mTime is appended as a long literal. Any value works, and 0 selects everything
                // with a positive sendTime.
                sql.append(" where sendTime > ").append(mTime) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ");
                sql.append(pageSize);
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
            return       putyFiles ;
        }
    }

    /**
     * 根据发送者id 查询大于指定(sendTime)时间的数据
     * @param pageSize
     * @param mTime
     * @param fromId
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimePrevious(int pageSize,long mTime,String fromId,String toId){
        // Sender-filtered form of the window above mTime. fromId and toId must both be non-blank
        // and are bound in that order.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(fromId) || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where fromId = ?");
                sql.append(" and sendTime > ").append(mTime) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ");
                sql.append(pageSize);
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
                // Closes db as well when it is still open after helper.close, as the
                // collected-window queries do.
                if(db!=null && db.isOpen()){
                    db.close();
                }
            }

            return putyFiles ;
        }
    }
    /**
     * 根据类型查询大于指定时间的数据
     * @param pageSize
     * @param mTime
     * @param type
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimePrevious(int pageSize,long mTime,int type,String toId){
        // Type-filtered window above mTime, newest first. type and mTime are concatenated as
        // numbers, and toId is the only bound argument.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where sendTime > ").append(mTime) ;
                sql.append(" and type = ").append(type) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ").append(pageSize) ;
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
            return       putyFiles ;
        }
    }

    /**
     * 根据类型和发送者id查询大于指定时间的数据
     * @param pageSize
     * @param mTime
     * @param fromId
     * @param type
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimePrevious(int pageSize,long mTime,String fromId,int type,String toId){
        // Both fromId and type narrow the window above mTime. fromId and toId are bound in
        // placeholder order.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(fromId)|| StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where fromId = ?");
                sql.append(" and sendTime > ").append(mTime) ;
                sql.append(" and type = ").append(type) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ").append(pageSize) ;
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
            return putyFiles ;
        }

    }
    /**
     * 查询小于指定(sendTime)时间的数据
     * @param pageSize
     * @param mTime
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimeNext(int pageSize,long mTime,String toId){
        // Window below mTime over rows with PutyFile.STATUS_DOWNLOAD_SUCCESS, nearest first.
        // Feeding the last sendTime back in as mTime pages further back in time.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where sendTime < ").append(mTime) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ");
                sql.append(pageSize);
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }

            }

            return       putyFiles ;
        }
    }
    /**
     * 根据类型查询小于指定时间的数据
     * @param pageSize
     * @param mTime
     * @param shareType
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimeNext(int pageSize,long mTime, int shareType, String toId){
        // shareType fills the type column filter. Otherwise this matches the untyped window below
        // mTime.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where sendTime < ").append(mTime) ;
                sql.append(" and type = ").append(shareType);
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ").append(pageSize) ;
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
            return       putyFiles ;
        }
    }
    /**
     * 根据发送者id查询小于指定时间的数据
     * @param pageSize
     * @param mTime
     * @param fromId
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimeNext(int pageSize,long mTime,String fromId,String toId){
        // Sender-filtered window below mTime. A blank fromId or toId, or a pageSize below 1,
        // returns an empty list.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(fromId)||StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where fromId = ?");
                sql.append(" and sendTime < ").append(mTime) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ").append(pageSize) ;
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
            return putyFiles ;
        }
    }
    /**
     * 根据类型和发送者id查询小于指定时间的数据
     * @param pageSize
     * @param mTime
     * @param fromId
     * @param shareType
     * @param toId
     * @return
     */
    public List<PutyFile> getPutyFilesBymTimeNext(int pageSize,long mTime,String fromId,int shareType,String toId){
        // Narrowest window below mTime: one sender, one type, one receiver, rows with
        // PutyFile.STATUS_DOWNLOAD_SUCCESS only, newest first, at most pageSize rows.
        List<PutyFile> putyFiles = new ArrayList<PutyFile>();
        if (pageSize <= 0 || StringUtils.isTrimedEmpty(fromId)||StringUtils.isTrimedEmpty(toId)) {
            return putyFiles;
        }
        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select * from ");
                sql.append(tableName);
                sql.append(" where fromId = ?");
                sql.append(" and sendTime < ").append(mTime) ;
                sql.append(" and type = ").append(shareType) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" ORDER BY sendTime DESC ");
                sql.append(" limit ").append(pageSize) ;
                LogUtil.i(TAG, "getPutyFiles", "sql = " + sql.toString());
                cursor = db.rawQuery(sql.toString(), new String[]{fromId, toId});
                while (cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    putyFiles.add(putyFile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
            return putyFiles ;
        }
    }

    /**
     * 查询该用户的所有图片文件的路径
     * @param elderId
     * @return
     */
    public ArrayList<String> getImageFilePaths(String elderId) {
        // Collects localPath of each row with PutyFile.TYPE_IMAGE and
        // PutyFile.STATUS_DOWNLOAD_SUCCESS for elderId as toId, newest first. A row whose
        // localPath is NULL adds a null entry, since Cursor.getString returns null for NULL.
        ArrayList<String> imagePaths = new ArrayList<>();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                StringBuilder sql=new StringBuilder("select localPath from ");
                sql.append(tableName);
                sql.append(" where type = ").append(PutyFile.TYPE_IMAGE) ;
                sql.append(" and toId = ?");
                sql.append(" and status = ").append(PutyFile.STATUS_DOWNLOAD_SUCCESS);
                sql.append(" ORDER BY sendTime DESC");
                LogUtil.i(TAG, "getPutyFilesBymTimeNextCollected", "sql = " + sql.toString());
                // String.valueOf turns a null elderId into the bound text null. No blank check
                // guards this method.
                Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(elderId)});
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("localPath"));
                    imagePaths.add(path);
                }
                // The cursor is closed inside try, so a SQLException raised while reading rows
                // skips this close. The list then holds the paths read so far.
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
            return imagePaths;
        }

    }

    /**
     * Returns the first row with this msgId under any toId as a PutyFile. Returns null when msgId
     * is null, no row matches or a SQLException is caught.
     */
    public PutyFile isPutyFileExistByMsgId(String msgId) {
        if(msgId ==null){
            return null ;
        }

        Cursor cursor = null;
        PutyFile putyFile = new PutyFile();
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                cursor = db.rawQuery("select * from " + tableName + " where msgId = ?", new String[]{msgId});
                if (cursor != null && cursor.moveToNext()) {
                    putyFile = putyFile.parse(cursor);
                    // Returning from inside try still runs the finally block, so the cursor and
                    // helper are closed before the caller gets the row.
                    return putyFile ;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
        }
        return null ;
    }

    /**
     * Deletes every row with this msgId and returns how many went. Returns -1 for a null msgId,
     * when the lookup finds no row, or after a caught SQLException.
     */
    public int delPutFileByMsgId(String msgId){
        if(msgId==null){
            return -1 ;
        }
        // The lookup and the delete each take LOCK separately. The lookup's finally closes helper
        // before the delete opens the database again.
        if(isPutyFileExistByMsgId(msgId)!=null){
            synchronized (LOCK) {
                try {
                    db = helper.getWritableDatabase();
                    return db.delete(tableName, "msgId=?", new String[]{msgId});
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    if (helper != null) {
                        helper.close();
                    }
                }
                return -1;
            }
        }
        return -1 ;
    }

    /**
     * 比较两个语音消息数据是否相同
     * 两个netPath不为null的话，直接比较netPath
     * netPath为null的话，比较两个社交和发送者Id是同一个人，且sendTime相同
     * @param item1
     * @param item2
     * @return
     */
    public static boolean isSame(PutyFile item1,PutyFile item2){
        // Static and lock-free. When both netPaths are non-null, they alone decide. Otherwise
        // sendTime and fromId must both match, so item1 needs a non-null fromId. Example: item1
        // with netPath a and item2 with netPath null are compared by sendTime and fromId, even
        // though item1 has a path.
        boolean isSame =true ;
        if(item1.getNetPath() !=null && item2.getNetPath()!=null){
            isSame =item1.getNetPath().equals(item2.getNetPath()) ;
        }else {
            isSame =(item1.getSendTime() == item2.getSendTime() && item1.getFromId().equals(item2.getFromId())) ;
        }

        return isSame ;
    }

    /**
     * 获取与该用户相关的所有语音消息数目
     * @param userId
     * @return
     */
    public long getMsgSize(String userId){
        Cursor cursor =null ;
        // COUNT(1) is aliased to msgSize so the value can be read back by column name. Every row
        // for userId counts, whatever its status or flags.
        String sqlcmd = "SELECT COUNT(1) AS msgSize FROM " + tableName + " where toId = ?";
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                cursor = db.rawQuery(sqlcmd, new String[]{userId});
                if (cursor != null && cursor.moveToNext()) {
                    // Returning inside try still closes the cursor and helper. 0 is returned when
                    // no row comes back or a SQLException is caught.
                    return cursor.getLong(cursor.getColumnIndex("msgSize"));
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
            return 0;
        }
    }

    /**
     * 根据netpath获取该语音消息
     * @param netPath
     * @return
     */
    public PutyFile getByNetPath(String netPath){
        Cursor cursor =null ;
        PutyFile putyFile = null ;
        // Matches netPath under any toId, unlike isPutyFileExist, which also requires the toId.
        String sqlcmd = "select * from " + tableName + " where netPath = ?" ;
        synchronized (LOCK) {
            try {
                db = helper.getWritableDatabase();
                cursor = db.rawQuery(sqlcmd, new String[]{netPath});
                if (cursor != null && cursor.moveToNext()) {
                    // A PutyFile is created only when a row exists, so a null return means no
                    // match or a caught SQLException.
                    putyFile = new PutyFile() ;
                    putyFile = putyFile.parse(cursor);
                    return putyFile ;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }

            return putyFile ;
        }

    }
}
