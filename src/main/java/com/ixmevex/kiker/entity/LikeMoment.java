package com.ixmevex.kiker.entity;

/**
 * A user who liked a moment.
 */
public class LikeMoment {
    public String userId;
    public String name;
    public String avatar;
}
