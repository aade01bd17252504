/*
 * Creates or opens a SQLite database by file name and builds its five tables when the file is
 * first created; SqliteUtils makes one helper per user file. The personnel and stranger tables
 * both take their column list from BasePeopleColumns. assignValues turns a PeopleEntity into the
 * ContentValues for those two tables, storing each field as text.
 */
package com.ixmevex.kiker.store.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmevex.kiker.entity.PeopleEntity;

/**
 * Opens one user's database and creates its tables from the contract classes.
 */
public class DbSQLHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: onCreate runs only for a
     * new file, and onUpgrade runs when this number is raised.
     */
    private static final int DB_VERSION = 1;

    public DbSQLHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ConversationContract.TABLE_NAME + ConversationContract.TABLE_COLUMNS);
        db.execSQL("CREATE TABLE " + MessageContract.TABLE_NAME + MessageContract.TABLE_COLUMNS);
        db.execSQL("CREATE TABLE " + GroupMemberContract.TABLE_NAME + GroupMemberContract.TABLE_COLUMNS);
        // BasePeopleColumns.TABLE_COLUMNS starts with " ( ", so it joins the table name directly,
        // and the same list serves both contact tables.
        db.execSQL("CREATE TABLE " + PersonnelContract.TABLE_NAME + BasePeopleColumns.TABLE_COLUMNS);
        db.execSQL("CREATE TABLE " + StrangerContract.TABLE_NAME + BasePeopleColumns.TABLE_COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** A contact row (personnel/stranger) for the person. */
    public static ContentValues assignValues(PeopleEntity person) {
        ContentValues values = new ContentValues();
        // Every field goes through put, so numbers and other objects become strings that match the
        // TEXT columns.
        put(values, BasePeopleColumns.columnSubUserId, person.subuser_id);
        put(values, BasePeopleColumns.columnMobile, person.mobile);
        put(values, BasePeopleColumns.columnEnable, person.enable);
        put(values, BasePeopleColumns.columnName, person.name);
        put(values, BasePeopleColumns.columnActive, person.active);
        put(values, BasePeopleColumns.columnIconUrl, person.icon_url);
        put(values, BasePeopleColumns.columnNickName, person.nickname);
        put(values, BasePeopleColumns.columnRemarkName, person.remarkname);
        put(values, BasePeopleColumns.columnDomainId, person.domain_id);
        put(values, BasePeopleColumns.columnEmail, person.email);
        put(values, BasePeopleColumns.columnPinyin, person.name);
        put(values, BasePeopleColumns.columnAge, person.age);
        put(values, BasePeopleColumns.columnGender, person.gender);
        put(values, BasePeopleColumns.columnCreateDate, person.created_at);
        put(values, BasePeopleColumns.columnDeleteDate, person.deleted_at);
        put(values, BasePeopleColumns.columnLastUpdate, person.updated_at);
        return values;
    }

    private static void put(ContentValues values, String column, Object value) {
        // The null test is needed because String.valueOf on a null object gives the text "null";
        // this way a missing field is stored as SQL NULL.
        values.put(column, value == null ? null : String.valueOf(value));
    }
}
