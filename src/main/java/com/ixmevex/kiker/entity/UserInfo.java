package com.ixmevex.kiker.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A user's profile as the backend sends it (JSON names are the field names). token (the IM token),
 * balance and boostnum are only filled for the signed-in user; accessToken only by login and
 * registration.
 */
public class UserInfo implements Serializable {
    private String id;
    private String name;
    private String nickname;
    private String email;
    private String age;
    private int gender;
    private String icon_url;
    private String mobile;
    private String token;
    private String address;
    private String introduce;
    private String seeking;

    public String accessToken;
    public int hiddenstate;
    public int banstate;
    /** 0 none, 1 pending, 2 verified, 3 failed. */
    public int iscertify;
    public int iscertifyemail;
    public int ispay;
    public int balance;
    public int boostnum;
    /** Coins received as gifts. */
    public int rnum;
    /** Gifts received, newest first: each map has "image". */
    public List<Map<String, String>> giftlist;
    /** Profile photos, as [{id, location}]. */
    public List<ImagePhoto> list;
    public String pics;
    public String activetime;
    public String likeintroduce;
    public String birthday;
    public String height;
    public String weight;
    public String bodytype;
    public String rekigion;
    public String ethnicity;
    public String smoking;
    public String drinking;
    public String drinks;
    public String sexual;
    public String occupation;
    public String relationship;
    /** CSV of tags. */
    public String personality;
    /** CSV of tags. */
    public String interest;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getMobile() {
        return mobile;
    }

    public String getToken() {
        return token;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getSeeking() {
        return seeking;
    }

    public void setSeeking(String seeking) {
        this.seeking = seeking;
    }
}
