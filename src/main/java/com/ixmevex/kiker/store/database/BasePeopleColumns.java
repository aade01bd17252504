/*
 * Defines the column names of the two contact tables and the column list used to create them.
 * DbSQLHelper appends TABLE_COLUMNS after the table name for both personnel and stranger, so the
 * two tables share one schema, and assignValues fills rows keyed by these same names. Every column
 * is TEXT except the _ID key that comes from BaseColumns.
 */
package com.ixmevex.kiker.store.database;

import android.provider.BaseColumns;

/**
 * Columns shared by the contact tables "personnel" and "stranger" (one row per user, keyed by
 * subuser_id).
 */
public interface BasePeopleColumns extends BaseColumns {
    /**
     * TABLE_COLUMNS makes this column UNIQUE NOT NULL, so SQLite rejects an insert without it or
     * with a subuser_id already present in the same table.
     */
    String columnSubUserId = "subuser_id";
    String columnMobile = "mobile";
    String columnEnable = "enable";
    String columnName = "name";
    String columnActive = "active";
    String columnIconUrl = "icon_url";
    String columnNickName = "nickname";
    String columnRemarkName = "remarkname";
    String columnDomainId = "domain_id";
    String columnEmail = "email";
    String columnPinyin = "pinyin";
    /**
     * Age is a TEXT column like the rest, so assignValues stores a number here as its decimal
     * string, e.g. 30 as "30".
     */
    String columnAge = "age";
    String columnGender = "gender";
    String columnCardInfo = "card_info";
    String columnCreateDate = "create_date";
    String columnDeleteDate = "delete_date";
    String columnLastUpdate = "last_update";
    String columnLastUpdateRelation = "last_update_relation";

    /** Begins with "(" so it can follow "CREATE TABLE name" directly. */
    String TABLE_COLUMNS = " ( "
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + columnSubUserId + " TEXT UNIQUE NOT NULL , "
            + columnMobile + " TEXT , "
            + columnEnable + " TEXT , "
            + columnName + " TEXT , "
            + columnActive + " TEXT , "
            + columnIconUrl + " TEXT , "
            + columnNickName + " TEXT , "
            + columnRemarkName + " TEXT , "
            + columnDomainId + " TEXT , "
            + columnEmail + " TEXT , "
            + columnPinyin + " TEXT , "
            + columnAge + " TEXT , "
            + columnGender + " TEXT , "
            + columnCardInfo + " TEXT , "
            + columnCreateDate + " TEXT , "
            + columnDeleteDate + " TEXT , "
            + columnLastUpdate + " TEXT , "
            + columnLastUpdateRelation + " TEXT );";
}
