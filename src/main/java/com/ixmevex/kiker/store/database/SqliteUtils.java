/*
 * Keeps one process-wide instance that returns the database of the user named by SPUtil.getUserID.
 * It opens the file kiker_<user>.db and switches files when the user id changes. getDb, getWriteDb
 * and getReadDb all go through the same synchronized check and return the writable database.
 */
package com.ixmevex.kiker.store.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixmevex.kiker.utils.SPUtil;

/**
 * The local database (chats and contacts). Each signed-in user has a database of their own, so
 * the one of the current user is opened on demand.
 */
public class SqliteUtils {
    private static SqliteUtils instance;

    private final Context context;
    private DbSQLHelper helper;
    private String openUser;

    private SqliteUtils(Context context) {
        // Holding the application context keeps this singleton from retaining an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SqliteUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SqliteUtils(context);
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDb() {
        String user = SPUtil.getUserID();
        if (TextUtils.isEmpty(user)) {
            // With no signed-in user, the file is kiker_guest.db.
            user = "guest";
        }
        if (helper == null || !user.equals(openUser)) {
            // The previous user's helper is closed before the new file is opened, so only one user
            // database is held open at a time.
            if (helper != null) {
                helper.close();
            }
            helper = new DbSQLHelper(context, "kiker_" + user + ".db");
            openUser = user;
        }
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase getWriteDb() {
        return getDb();
    }

    public SQLiteDatabase getReadDb() {
        return getDb();
    }
}
