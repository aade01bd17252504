/*
 * Looks up a single contact or stranger by user id or mobile number and turns the row into a
 * PeopleEntity. A singleton keeps ten column-name fields qualified with a table name. Each lookup
 * first calls getColumns for the table it will search, then builds a SELECT that aliases those
 * columns d1 to d10, and readPeopleBaseColumnsByQuery reads the row back through the same aliases.
 * Because the qualifier is shared state, building a query for one table after getColumns ran for
 * another would name the wrong table. Static helpers strip a bracketed suffix from ids, test
 * whether a lookup found someone and pick a display name.
 */
package com.ixmevex.kiker.store.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.entity.PeopleEntity;
import com.ixmevex.kiker.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DB查询，获取所有联系人或陌生人.
 */

public class PeopleEntityQuery {

    /**
     * 日志TAG.
     */
    private static final String TAG = "PeopleEntityQuery";
    /**
     * 当前类对象.
     */
    public static PeopleEntityQuery instance = null;
    /**
     * context.
     */
    private final Context mContext = App.getInstance().getApplicationContext();
    /**
     * 列属性.
     */
    private String mCol_Name;
    private String mCol_NickName;
    private String mCol_RemarkName;
    private String mCol_Mobile;
    private String mCol_Icon;
    private String mCol_Gender;
    private String mCol_Age;
    private String mCol_CardInfo;
    private String mCol_Email;
    private String mCol_SUB_Id;

    /**
     * 单例.
     * @return  当前类单例对象
     */
    public static PeopleEntityQuery getInstance() {
        // Created on the first call; the constructor sets the column names for the personnel
        // table.
        if (instance == null) {
            instance = new PeopleEntityQuery();
        }
        return instance;
    }

    /**
     * 私有构造函数.
     */
    private PeopleEntityQuery() {
        getColumns(PersonnelContract.TABLE_NAME);
    }

    /**
     * 获取数据库列变量.
     * @param table 表名
     */
    private void getColumns(String table) {
        // Turns each bare column into table.column, e.g. table stranger gives stranger.subuser_id.
        // Later query builders use whichever table ran here last.
        mCol_Name = getPersonColumn(table, "name");
        mCol_NickName = getPersonColumn(table, "nickname");
        mCol_RemarkName = getPersonColumn(table, "remarkname");
        mCol_Mobile = getPersonColumn(table, "mobile");
        mCol_Icon = getPersonColumn(table, "icon_url");
        mCol_Gender = getPersonColumn(table, "gender");
        mCol_Email = getPersonColumn(table, "email");
        mCol_SUB_Id = getPersonColumn(table, "subuser_id");
        mCol_CardInfo = getPersonColumn(table, "card_info");
        mCol_Age = getPersonColumn(table, "age");
    }

    /**
     * 列表查询SQL语句拼接.
     * @param table     表名
     * @param colName   列名
     * @return  类似tablename.colName
     */
    private String getPersonColumn(String table, String colName) {
        return new StringBuilder(table).append(".").append(colName).toString();
    }

    /**
     * 查询结果拼装.
     * @param cursor    查询返回游标结果
     * @return  PeopleEntity
     */
    public static PeopleEntity readPeopleBaseColumnsByQuery(final Cursor cursor) {
        PeopleEntity person = new PeopleEntity();
        // These aliases must match getColsQueryStr, so this reader only fits cursors built from
        // that column string.
        person.icon_url = cursor.getString(cursor.getColumnIndex("d1"));
        person.name = cursor.getString(cursor.getColumnIndex("d2"));
        person.nickname = cursor.getString(cursor.getColumnIndex("d3"));
        person.remarkname = cursor.getString(cursor.getColumnIndex("d4"));
        person.mobile = cursor.getString(cursor.getColumnIndex("d5"));
        person.email = cursor.getString(cursor.getColumnIndex("d6"));
        person.subuser_id = cursor.getString(cursor.getColumnIndex("d7"));
        person.gender = cursor.getString(cursor.getColumnIndex("d8"));
        person.age = cursor.getString(cursor.getColumnIndex("d9"));
        person.card_info = cursor.getString(cursor.getColumnIndex("d10"));
        // When card_info holds valid JSON, the entity is replaced wholesale by the one parsed from
        // it, and the column values read above are dropped. Invalid JSON is printed and the column
        // values are kept.
        if (!TextUtils.isEmpty(person.card_info)) {
            try {
                JSONObject cardInfo = new JSONObject(person.card_info);
                person = PeopleEntity.parseJsonFromVcard(cardInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return person;
    }

    /**
     * 获取列属性字符串.
     * @return  列属性字符串
     */
    private String getColsQueryStr() {
        // The alias order sets the mapping: d1 icon, d2 name, d3 nickname, d4 remark name, d5
        // mobile, d6 email, d7 sub-user id, d8 gender, d9 age, d10 card info. The string is only
        // valid after getColumns has run for the table being queried.
        return mCol_Icon + " as d1, " + mCol_Name + " as d2, " + mCol_NickName
                + " as d3, " + mCol_RemarkName + " as d4, "
                + mCol_Mobile + " as d5, " + mCol_Email + " as d6, " + mCol_SUB_Id
                + " as d7, " + mCol_Gender + " as d8," + mCol_Age + " as d9," + mCol_CardInfo + " as d10";
    }

    /**
     * 根据传入的String解析UserId.
     *
     * @param userId 可能带有"[...]"后缀的用户ID
     * @return String userid
     */
    public static String parseUserId(String userId) {
        String typePara = "";
        // Cuts the id at its last "[" when that bracket is not the first character. "u12[3]" gives
        // "u12", while "[3]" and "u12" come back unchanged. userId must not be null, which is why
        // callers test isEmpty first.
        int startId = userId.lastIndexOf("[");
        if (startId > 0) {
            typePara = userId.substring(startId);
        }
        if (TextUtils.isEmpty(typePara)) {
            return userId;
        } else {
            return userId.substring(0, startId);
        }
    }

    /**
     * 根据消息ID查询已存储的朋友信息.
     * @param userIds   发送消息者的ID(可能有多个)
     * @return  发送消息者的信息
     */
    public synchronized ArrayList<PeopleEntity> queryPeoplesyById(final ArrayList<String> userIds) {
        ArrayList<PeopleEntity> peopleEntities = new ArrayList<PeopleEntity>();
        // Each id is looked up in personnel first, then in stranger. Ids found in neither are left
        // out, so the result can be shorter than the input and its positions need not match it.
        for (int index = 0; index < userIds.size(); index++) {
            PeopleEntity personEntity = getInstance().getByID(userIds.get(index));
            if (personEntity != null) {
                peopleEntities.add(personEntity);
            } else {
                personEntity = getInstance().getByID(userIds.get(index), "stranger");
                if (personEntity != null) {
                    peopleEntities.add(personEntity);
                }
            }
        }
        return peopleEntities;
    }

    /**
     * 根据ID查询已存储的朋友信息.
     *
     * @param userid 发送消息者的ID
     * @return 发送消息者的信息
     */
    public synchronized PeopleEntity getByID(final String userid) {
        return getByID(userid, PersonnelContract.TABLE_NAME);
    }

    /**
     * 根据ID查询已存储的朋友信息.
     *
     * @param userid 发送消息者的ID
     * @param table 表名
     * @return 发送消息者的信息
     */
    public synchronized PeopleEntity getByID(final String userid, final String table) {
        PeopleEntity personEntity = null;
        if (TextUtils.isEmpty(userid)) {
            return null;
        }

        // Order matters: the suffix is stripped, then getColumns points the shared column names at
        // table, then the query uses them.
        String docUserId = parseUserId(userid);
        getColumns(table);
        personEntity = queryPeopleFromTable(table, docUserId);
        // A row with an empty subuser_id counts as not found, so null comes back for it too.
        if (!hasFoundPeople(personEntity)) {
            return null;
        }
        return personEntity;
    }

    /**
     * 根据ID查找是否为联系人.
     *
     * @param userid 发送消息者的ID
     * @return 是否为联系人
     */
    public boolean isFriend(final String userid) {
        if (TextUtils.isEmpty(userid)) {
            return false;
        }

        String docUserId = parseUserId(userid);
        // Only the personnel table is searched, so a stranger row never makes this true.
        getColumns(PersonnelContract.TABLE_NAME);

        PeopleEntity personEntity = queryPeopleFromFriendTable(PersonnelContract.TABLE_NAME, docUserId);
        return hasFoundPeople(personEntity);
    }

    /**
     * 通过Mobile查询联系人表.
     *
     * @param table  表名
     * @param mobile 电话号码
     * @return PersonEntity
     */
    private PeopleEntity queryPeopleFromFriendByMobileTable(final String table, final String mobile) {
        String query = "SELECT "
                + getColsQueryStr() + "  FROM  " + table + " WHERE "
                + mCol_Mobile + " =  ?"
                ;
        return getPeopleEntity(query, new String[] {mobile});
    }

    /**
     * 通过SubId查询联系人表.
     *
     * @param table 表名
     * @param docId 类ID
     * @return PersonEntity
     */
    private PeopleEntity queryPeopleFromFriendTable(final String table, final String docId) {
        String query = "SELECT "
                + getColsQueryStr() + "  FROM  " + table + " WHERE "
                + mCol_SUB_Id
                + " =  ?";
        return getPeopleEntity(query, new String[] {docId});
    }

    /**
     * 通过SubId查询普通表.
     *
     * @param table 表名
     * @param docId 类ID
     * @return PersonEntity
     */
    private PeopleEntity queryPeopleFromTable(final String table, final String docId) {
        String query = "SELECT "
                + getColsQueryStr() + "  FROM  " + table + " WHERE "
                + mCol_SUB_Id
                        + " =  ?"
                ;
        return getPeopleEntity(query, new String[] {docId});
    }

    /**
     * 判断查询的联系人.
     *
     * @param currentPeopleEntity 联系人
     * @return 判断结果Boolean
     */
    public static boolean hasFoundPeople(final PeopleEntity currentPeopleEntity) {
        // Found means non-null with a non-empty subuser_id. When card_info replaced the entity,
        // that id comes from the parsed card.
        if (currentPeopleEntity == null
                || TextUtils.isEmpty(currentPeopleEntity.subuser_id)) {
            return false;
        }
        return true;
    }

    /**
     * 根据手机号查询已存储的朋友信息.
     *
     * @param Mobile 朋友的Mobile
     * @return 朋友在本地联系人的信息
     */
    public PeopleEntity getByMobileSql(final String Mobile) {
        PeopleEntity person = null;
        if (TextUtils.isEmpty(Mobile)) {
            return null;
        }

        // Only the personnel table is searched, and the mobile must match exactly. Unlike getByID,
        // a match is returned without the subuser_id check, with relation set to 2.
        getColumns(PersonnelContract.TABLE_NAME);
        // 去联系人表中查找
        person = queryPeopleFromFriendByMobileTable(PersonnelContract.TABLE_NAME, Mobile);
        if (person != null) {
            person.relation = 2;
        }

        if (person == null) {
            return null;
        }
        return person;
    }

    /**
     * 根据封装好的sql语句查询联系人或陌生人信息.
     * @param sql   封装好的sql字符串
     * @param args  sql参数
     * @return  联系人 PeopleEntity
     */
    private PeopleEntity getPeopleEntity(String sql, String[] args) {
        Cursor cursor = null;
        try {
            // A query error is logged and handled like an empty result, so callers get null either
            // way.
            cursor = SqliteUtils.getInstance(mContext).getDb().rawQuery(sql, args);
        } catch (Exception e) {
            Logger.i(TAG, "sql is  " + sql);
            Logger.i(TAG, "query error:" + Log.getStackTraceString(e));
        }

        PeopleEntity personEntity = null;
        if (cursor == null
                || cursor.getCount() == 0) {
            Logger.i(TAG, "curor is null");
            if (cursor != null
                    && !cursor.isClosed()) {
                cursor.close();
            }
            return null;
        } else {
            Logger.i(TAG, "curor   " + cursor.getCount());
            // Only the first row is read even when several match; two personnel rows with the same
            // mobile yield whichever the query returns first.
            cursor.moveToFirst();
            personEntity = readPeopleBaseColumnsByQuery(cursor);
        }

        if (cursor != null
                && !cursor.isClosed()) {
            cursor.close();
        }

        return personEntity;
    }

    public static String getDisplayName(PeopleEntity peopleEntity) {
        // Priority is remark name, then nickname unless it is the literal text "null", then name,
        // else an empty string. Remark "", nickname "null" and name "x" give "x". peopleEntity
        // must not be null.
        String displayName = peopleEntity.remarkname;
        //备注优先
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        String nickName = peopleEntity.nickname;
        //昵称其次
        if (!TextUtils.isEmpty(nickName) && !nickName.equals("null")) {
            return nickName;
        }
        //名称最后才用
        String name = peopleEntity.name;
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return "";
    }
}
