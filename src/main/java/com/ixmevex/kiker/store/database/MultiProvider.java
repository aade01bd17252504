/*
 * Serves the personnel and stranger SQLite tables through a content provider. A UriMatcher maps
 * each incoming URI to a table, and query, insert, update, delete and bulkInsert run against the
 * database held by the SqliteUtils instance fetched in onCreate. Each write that matches a table
 * calls notifyChange, which signals both the personnel and stranger URIs whichever table changed,
 * and query registers its cursor on the requested URI. applyBatch wraps the per-operation calls in
 * one transaction, and bulkInsert replaces the whole personnel table but only adds or replaces
 * rows in the stranger table.
 */
package com.ixmevex.kiker.store.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.ixmevex.kiker.utils.Logger;

import java.util.ArrayList;

/**
 * ContentProvider.
 */
public class MultiProvider extends ContentProvider {

    public static final String authority = "com.ixmevex.kiker.contacts";

    // 定义常量
    static final int PERSONNEL = 100; // personnel表
    static final int PERSONNEL_ID = 101; // personnel表单个数据
    static final int PERSONNEL_WITH_ALL = 103; // personnel表多个数据带搜索
    static final int FRIEND = 600; // 未注册匹配
    static final int FRIEND_ID = 601; // 未注册匹配
    static final int STRANGER = 700; // stranger表
    static final int STRANGER_ID = 701; // stranger表单个数据

    private static final String TAG = "MultiProvider";

    private SqliteUtils mSqliteUtils;

    /**
     * URIs not added below get NO_MATCH and fall to each method's default branch: query and insert
     * return null, delete, update and bulkInsert return 0, and getType throws. "/#" matches digits
     * only, so "personnel/all" never reaches PERSONNEL_ID.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // personnel 普通的匹配
        sUriMatcher.addURI(authority, PersonnelContract.PATH_PERSONNEL, PERSONNEL);
        // # 根据id进行匹配
        sUriMatcher.addURI(authority, PersonnelContract.PATH_PERSONNEL + "/#", PERSONNEL_ID);
        // 根据输入的关键字搜索
        sUriMatcher.addURI(authority, PersonnelContract.PATH_PERSONNEL + "/all", PERSONNEL_WITH_ALL);
        sUriMatcher.addURI(authority, "stranger", STRANGER);
        sUriMatcher.addURI(authority, "stranger/#", STRANGER_ID);
    }


    @Override
    public boolean onCreate() {
        mSqliteUtils = SqliteUtils.getInstance(getContext());
        // 返回值没什么意义
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.i(TAG, " query uri == " + uri.toString());
        Logger.i(TAG, " query uri selection== " + selection);
        String table = null;
        Cursor cursor = null;
        switch (sUriMatcher.match(uri)) {
            case PERSONNEL:
                table = PersonnelContract.TABLE_NAME;
                cursor = mSqliteUtils.getDb().query(table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PERSONNEL_ID:
                table = PersonnelContract.TABLE_NAME;
                // As for PERSONNEL, the number at the end of the URI is not added to the filter,
                // so the rows returned depend only on selection and selectionArgs.
                cursor = mSqliteUtils.getDb().query(table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PERSONNEL_WITH_ALL:
                // special handling - search by name, mobile, nickname or remark name.
                String sql = "SELECT * FROM " + PersonnelContract.TABLE_NAME;
                // In this case selection carries a search keyword, not a WHERE clause. projection,
                // selectionArgs and sortOrder are ignored and every column comes back; an empty
                // keyword returns every row.
                if (TextUtils.isEmpty(selection)) {
                    cursor = mSqliteUtils.getDb().rawQuery(sql, null);
                } else {
                    // The keyword is bound four times, once per LIKE, so quotes in it cannot break
                    // the SQL. For keyword "13" the pattern "%13%" matches any row whose name,
                    // mobile, nickname or remark name contains 13. A % or _ inside the keyword
                    // still acts as a wildcard.
                    String likeArg = "%" + selection + "%";
                    String filter = " where "
                            + " " + PersonnelContract.TABLE_NAME + "."
                            + "name"
                            + " LIKE ? OR "
                            + PersonnelContract.TABLE_NAME + "."
                            + "mobile"
                            + " LIKE ? OR "
                            + PersonnelContract.TABLE_NAME + "."
                            + "nickname"
                            + " LIKE ? OR "
                            + PersonnelContract.TABLE_NAME + "."
                            + "remarkname"
                            + " LIKE ?";
                    sql +=filter;
                    cursor = mSqliteUtils.getDb().rawQuery(sql, new String[] {likeArg, likeArg, likeArg, likeArg});
                }
                Logger.i(TAG, " query PERSONNEL_WITH_ALL " + selection);
                Logger.i(TAG, " query SQL: " + sql);
                break;
            case STRANGER:
            case STRANGER_ID:
                table = "stranger";
                cursor = mSqliteUtils.getDb().query(table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                Logger.i(TAG, " query null and uri is " + uri);
        }

        // An unknown URI leaves cursor null and skips this step. Otherwise the cursor watches the
        // requested URI so that observers can reload when it changes.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case PERSONNEL:
                // 返回personnel表下所有的Uri
                return PersonnelContract.CONTENT_TYPE;
            case PERSONNEL_ID:
                // 返回personnel表下某一个Uri
                return PersonnelContract.CONTENT_ITEM_TYPE;
            case PERSONNEL_WITH_ALL:
                return PersonnelContract.CONTENT_ITEM_TYPE;
            case STRANGER:
                return "vnd.android.cursor.dir/com.ixmevex.kiker.contacts/stranger";
            case STRANGER_ID:
                return "vnd.android.cursor.item/com.ixmevex.kiker.contacts/stranger";
            default:
                Logger.i(TAG, " getType null and uri is " + uri);
                throw new UnsupportedOperationException("Unknown uri:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Logger.i(TAG, " insert uri == " + uri.toString());
        SQLiteDatabase db = mSqliteUtils.getDb();
        String table = null;

        switch (sUriMatcher.match(uri)) {
            case PERSONNEL:
            case PERSONNEL_ID:
                table = PersonnelContract.TABLE_NAME;
                break;
            case STRANGER:
            case STRANGER_ID:
                table = "stranger";
                break;
            default:
                Logger.i(TAG, " insert null and uri is " + uri);
                return null;
        }

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and notifyChange runs
        // either way, so a failed insert yields a URI ending in /-1. Row 5 on .../personnel gives
        // .../personnel/5, but on .../personnel/7 it gives .../personnel/7/5, because the id is
        // appended to the URI as given.
        long rowId = db.insert(table, null, values);
        notifyChange();
        return uri.buildUpon().appendEncodedPath(String.valueOf(rowId)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.i(TAG, " delete uri == " + uri.toString());
        SQLiteDatabase db = mSqliteUtils.getDb();
        String table = null;
        int rows = 0;
        switch (sUriMatcher.match(uri)) {
            case PERSONNEL:
                table = PersonnelContract.TABLE_NAME;
                // With a null selection SQLiteDatabase.delete removes every row of the table.
                rows = db.delete(table, selection, selectionArgs);
                notifyChange();
                break;
            case PERSONNEL_ID:
                table = PersonnelContract.TABLE_NAME;
                rows = db.delete(table, selection, selectionArgs);
                notifyChange();
                break;
            case STRANGER:
            case STRANGER_ID:
                table = "stranger";
                rows = db.delete(table, selection, selectionArgs);
                notifyChange();
                break;
            default:
                Logger.i(TAG, " delete null and uri is " + uri);
        }

        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mSqliteUtils.getDb();
        String table = null;
        int rows = 0;
        switch (sUriMatcher.match(uri)) {
            case PERSONNEL:
            case PERSONNEL_ID:
                table = PersonnelContract.TABLE_NAME;
                rows = db.update(table, values, selection, selectionArgs);
                notifyChange();
                break;
            case STRANGER:
            case STRANGER_ID:
                table = "stranger";
                rows = db.update(table, values, selection, selectionArgs);
                notifyChange();
                break;
            default:
                Logger.i(TAG, " update null and uri is " + uri);
        }
        return rows;
    }


    // 这里增加了 applyBatch 方法的实现.
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // The base applyBatch calls this provider's insert, update and delete for each operation.
        // They all use this same database, so they run inside the transaction begun below and
        // commit or roll back together.
        SQLiteDatabase db = mSqliteUtils.getDb();
        // 开启事务.
        db.beginTransaction();
        ContentProviderResult[] results = null;
        try {
            // 内部调用了 insert, delete, update 方法.
            results = super.applyBatch(operations);
            // 设置事务处理成功, 不设置会自动回滚不提交.

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i(TAG, " applyBatch Exception " + e.getMessage());
            // Any failure, including an OperationApplicationException from a failed count or
            // back-reference check, ends the transaction without success and returns null instead
            // of throwing. Callers must therefore check for null. Observers may already have been
            // signalled by the inner calls.
            return null;
        } finally {
            db.endTransaction();
        }
        return results;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Logger.i(TAG, " bulkInsert uri == " + uri.toString());
        SQLiteDatabase database = mSqliteUtils.getDb();
        String table = "";
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case PERSONNEL:
            case PERSONNEL_ID:
                Logger.i(TAG, " bulkInsert PERSONNEL");
                table = PersonnelContract.TABLE_NAME;
                break;
            case STRANGER:
            case STRANGER_ID:
                Logger.i(TAG, " bulkInsert Stranger");
                table = "stranger";
                break;
            default:
                Logger.i(TAG, " bulkInsert null and uri is " + uri);
                return 0;
        }
        try {
            long row;
            database.beginTransaction();
            // 联系人表整表替换，陌生人表只追加
            if (table != "stranger") {
                // Every personnel bulk insert first empties the table, so an empty values array
                // leaves the contact table empty; a failed insert rolls the delete back too.
                String deleteSql = "delete from " + table;
                database.execSQL(deleteSql);
            }
            for (ContentValues cv : values) {
                // replace inserts the row or, on a unique-key conflict, overwrites it.
                // SQLiteDatabase.replace returns -1 instead of throwing on an SQL error, so a bad
                // row is not counted and the loop goes on; three values with one failing give a
                // count of 2.
                row = database.replace(table, null, cv);
                if (row > 0) {
                    ++count;
                }
            }
            Logger.i(TAG, " bulkInsert count " + count);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i(TAG, " bulkInsert Exception " + e.getMessage());
            // Rolled back: nothing was stored.
            count = 0;
        } finally {
            database.endTransaction();
            // Observers are signalled even when the transaction rolled back and count is 0.
            notifyChange();
        }
        return count;
    }

    /**
     * Both URIs are signalled on each call, so an observer of either table reloads after a write
     * to the other.
     */
    private void notifyChange() {
        Logger.i(TAG, "notifyChange ");
        getContext().getContentResolver().notifyChange(PersonnelContract.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(StrangerContract.CONTENT_URI, null);
    }
}
