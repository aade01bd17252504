package com.ixmevex.kiker.entity;

/**
 * One coin movement: type 1 call (num minutes), 2 gift (giftid 1..8), anything else a top-up.
 * name and images are the other user's nickname and avatar.
 */
public class PayRecord {
    public String time;
    public int type;
    public int price;
    public int num;
    public int giftid;
    public String name;
    public String images;
}
