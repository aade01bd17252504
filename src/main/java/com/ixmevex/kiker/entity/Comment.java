package com.ixmevex.kiker.entity;

/**
 * A comment on a moment (publishid is the moment's id); createTime is in epoch milliseconds.
 */
public class Comment {
    public String id;
    public String userId;
    public String name;
    public String avatar;
    public String content;
    public String publishid;
    public long createTime;
}
