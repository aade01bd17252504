package com.ixmevex.kiker.entity;

import org.json.JSONObject;

/**
 * A contact of the local contacts tables. card_info keeps the JSON it was parsed from.
 * relation is 2 for a friend (a row of the contacts table).
 */
public class PeopleEntity {
    public String icon_url;
    public String name;
    public String nickname;
    public String remarkname;
    public String mobile;
    public String email;
    public String subuser_id;
    public String gender;
    public String age;
    public String card_info;
    public String enable;
    public String active;
    public String domain_id;
    public String created_at;
    public String deleted_at;
    public String updated_at;
    public int relation;

    /**
     * A vCard entry: the keys are the field names; the id is "subuser_id", or else "id".
     */
    public static PeopleEntity parseJsonFromVcard(JSONObject json) {
        PeopleEntity p = new PeopleEntity();
        p.icon_url = str(json, "icon_url");
        p.name = str(json, "name");
        p.nickname = str(json, "nickname");
        p.remarkname = str(json, "remarkname");
        p.mobile = str(json, "mobile");
        p.email = str(json, "email");
        p.subuser_id = str(json, "subuser_id");
        if (p.subuser_id == null) {
            p.subuser_id = str(json, "id");
        }
        p.gender = str(json, "gender");
        p.age = str(json, "age");
        p.enable = str(json, "enable");
        p.active = str(json, "active");
        p.domain_id = str(json, "domain_id");
        p.created_at = str(json, "created_at");
        p.deleted_at = str(json, "deleted_at");
        p.updated_at = str(json, "updated_at");
        p.relation = json.optInt("relation");
        p.card_info = json.toString();
        return p;
    }

    /**
     * A friend entry: the same keys as a vCard entry, marked as a friend.
     */
    public static PeopleEntity parseJsonFromFriend(JSONObject json) {
        PeopleEntity p = parseJsonFromVcard(json);
        p.relation = 2;
        return p;
    }

    private static String str(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
