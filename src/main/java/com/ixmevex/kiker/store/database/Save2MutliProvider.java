/*
 * Turns contact and stranger data into ContentValues and writes them with
 * ContentResolver.bulkInsert to the personnel and stranger content URIs. Each public method only
 * submits a Callable to a shared cached thread pool and returns at once, so the write happens
 * later on a pool thread and the caller gets no result. The Future is dropped, so an exception
 * leaving call stays inside it and is never reported. When MultiProvider serves these URIs, a
 * contact save replaces the whole personnel table, while strangers are added or replaced row by
 * row.
 */
package com.ixmevex.kiker.store.database;

import android.content.ContentValues;

import com.google.gson.JsonSyntaxException;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.entity.PeopleEntity;
import com.ixmevex.kiker.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts信息处理.
 */
public class Save2MutliProvider {
    /**
     * A cached pool reuses an idle thread or starts a new one for each submission, so saves
     * submitted close together may run in parallel and finish in any order.
     */
    private static ExecutorService exec = Executors.newCachedThreadPool();

    private static final String TAG = "Save2MutliProvider";

    /**
     * 数据保存朋友联系人表.
     */
    public static void save_Personnel_Relation(final String content) throws JsonSyntaxException, JSONException {

        Callable<String> insertPersonsTask = new Callable<String>() {
            @Override
            public String call() {
                JSONObject contentJson = null;
                try {
                    contentJson = new JSONObject(content);
                    // Only a response whose code is 100000 is stored; any other code leaves the
                    // tables untouched.
                    if (100000 == contentJson.optInt("code")) {
                        JSONObject data = contentJson.optJSONObject("data");
                        JSONArray data_list = data == null ? null : data.optJSONArray("list");

                        Logger.i(TAG, "save_Personnel_Relation result.body start --> ");
                        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
                        // A missing data object or list becomes an empty array, and the empty list
                        // is still bulk-inserted, so a successful response with no entries clears
                        // the contact table.
                        if (data_list == null) {
                            data_list = new JSONArray();
                        }
                        for (int i = 0; i < data_list.length(); i++) {
                            JSONObject value_obj = data_list.getJSONObject(i);
                            PeopleEntity person = PeopleEntity.parseJsonFromVcard(value_obj);
                            ContentValues contentValue = DbSQLHelper.assignValues(person);
                            contentValues.add(contentValue);
                        }
                        Logger.i(TAG, "size1  " + contentValues.size());
                        if (contentValues.size() > 0) {
                            bulkInsert_PERSON(contentValues);
                        } else {
                            Logger.i(TAG, "bulkInsert_PERSON empty size ");
                            bulkInsert_PERSON(contentValues);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
        exec.submit(insertPersonsTask);
    }

    /**
     * json数据保存朋友联系人表.
     */
    public static void save_Personnel_Friends(final JSONObject dataObject) {
        Callable<String> insertFriendsTask = new Callable<String>() {
            @Override
            public String call() throws JSONException {
                JSONArray data_list = dataObject.optJSONArray("list");

                Logger.i(TAG, "save_Personnel_Relation result.body start --> ");
                ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
                if (data_list == null) {
                    data_list = new JSONArray();
                }
                for (int i = 0; i < data_list.length(); i++) {
                    // Unlike save_Personnel_Relation, a JSONException from a bad entry leaves call
                    // and ends up in the dropped Future, so nothing is written and nothing is
                    // logged.
                    JSONObject value_obj = data_list.getJSONObject(i);
                    PeopleEntity person = PeopleEntity.parseJsonFromFriend(value_obj);
                    ContentValues contentValue = DbSQLHelper.assignValues(person);
                    contentValues.add(contentValue);
                }
                Logger.i(TAG, "size1  " + contentValues.size());
                // Here too an empty list is still sent and empties the contact table.
                if (contentValues.size() > 0) {
                    bulkInsert_PERSON(contentValues);
                } else {
                    Logger.i(TAG, "bulkInsert_PERSON empty size ");
                    bulkInsert_PERSON(contentValues);
                }
                return null;
            }
        };
        exec.submit(insertFriendsTask);
    }

    /**
     * bulk insert提升效率.
     */
    private static int bulkInsert_PERSON(ArrayList<ContentValues> contentValues) {
        // Returns the provider's count of stored rows, which the callers ignore.
        return App.getInstance().getContentResolver().bulkInsert(PersonnelContract.CONTENT_URI, contentValues.toArray(new ContentValues[contentValues.size()]));
    }

    /**
     * 陌生人插入表.
     */
    public static void save_Stranger(final List<PeopleEntity> strangers) throws JSONException {
        Logger.i(TAG, "save_Stranger result.body start --> ");
        Callable<String> insertTask = new Callable<String>() {
            @Override
            public String call() {
                ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
                for (PeopleEntity person : strangers) {
                    ContentValues values = new ContentValues();
                    // String concatenation turns a null field into the text "null", so a missing
                    // value is stored as that word rather than as SQL NULL.
                    values.put("subuser_id", "" + person.subuser_id);
                    values.put("mobile", "" + person.mobile);
                    values.put("enable", "" + person.enable);
                    values.put("name", "" + person.name);
                    values.put("active", "" + person.active);
                    values.put("icon_url", "" + person.icon_url);
                    values.put("nickname", "" + person.nickname);

                    values.put("domain_id", "" + person.domain_id);
                    values.put("email", "" + person.email);
                    // pinyin is filled from name, and last_update_relation is always stored as an
                    // empty string.
                    values.put("pinyin", "" + person.name);
                    values.put("age", "" + person.age);
                    values.put("create_date", "" + person.created_at);
                    values.put("delete_date", "" + person.deleted_at);
                    values.put("last_update", "" + person.updated_at);
                    values.put("last_update_relation", "");
                    contentValues.add(values);
                }
                Logger.i(TAG, "size friends: " + contentValues.size());
                // An empty list makes no provider call, unlike the contact saves, which always
                // call bulkInsert.
                if (contentValues.size() > 0) {
                    bulkInsert_Stranger(contentValues);
                }
                return null;
            }
        };
        exec.submit(insertTask);
    }

    /**
     * bulk insert提升效率.
     */
    private static int bulkInsert_Stranger(ArrayList<ContentValues> contentValues) {
        return App.getInstance().getContentResolver().bulkInsert(StrangerContract.CONTENT_URI, contentValues.toArray(new ContentValues[contentValues.size()]));
    }
}
