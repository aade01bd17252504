package com.facebook;

/** Stand-in for the Facebook profile (not served here): id and name of the signed-in account. */
public class Profile {
    private static Profile current;
    private final String id, name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /** Replaces the current profile and tells the tracking ProfileTrackers, as the real SDK does. */
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        ProfileTracker.dispatch(old, profile);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
