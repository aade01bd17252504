package com.ixmevex.kiker.entity;

/**
 * A tab: its id and its title.
 */
public class ChannelBean {
    private final String id;
    private final String name;

    public ChannelBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
