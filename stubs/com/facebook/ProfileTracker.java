package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook profile tracker (not served here); as in the SDK it tracks from construction. */
public abstract class ProfileTracker {
    private static final List<ProfileTracker> TRACKING = new ArrayList<>();

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!TRACKING.contains(this)) TRACKING.add(this);
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void dispatch(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : new ArrayList<>(TRACKING)) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
