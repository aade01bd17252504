package com.ixmevex.kiker.entity;

/**
 * A gift: id, image and score (its price in coins) come from the backend; index, giftImgRes and
 * choose are set by the gift grid.
 */
public class GiftItem {
    public int id;
    public String image;
    public int score;
    public int index;
    public int giftImgRes;
    public boolean choose;
}
