package com.ixmevex.kiker.entity;

/**
 * An uploaded file as the backend returns it.
 */
public class FileContent {
    public String id;
    public String location;
}
