package com.ixmevex.kiker.entity;

import java.util.List;

/**
 * A post. From the backend: title is the CSV of its tags, fileContent the CSV of its image URLs,
 * likeCount/commentCount are numeric Strings, isLiked is above 0 when I liked it and
 * goodimageslist is the CSV of the latest likers' avatars. type ("TEXT"/"IMAGE"), tags, imgs and
 * likeHeads are derived on the client.
 */
public class Moment {
    private String id;
    private String userId;
    private String userName;
    private String userAvatar;
    private String content;
    private String title;
    private String fileContent;
    private String type;
    private String likeCount;
    private String commentCount;

    public int isLiked;
    public String goodimageslist;
    public List<String> tags;
    public List<String> imgs;
    public List<String> likeHeads;
    public boolean isFetchLikeInfo;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }
}
