/*
 * Plain data holder for one nearby user: identifier, distance, coordinates, images and name.
 */
package com.ixmevex.kiker.entity;

public class PeopleNearby {
    public String userid;
    public double distance;
    public double lat;
    public double lng;
    public String images;
    public String name;
}
