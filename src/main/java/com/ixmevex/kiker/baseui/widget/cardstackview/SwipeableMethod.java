package com.ixmevex.kiker.baseui.widget.cardstackview;

/**
 * Which swipes are allowed: by the user's finger (manual), by code (automatic), both or none.
 */
public enum SwipeableMethod {
    AutomaticAndManual, Automatic, Manual, None;

    boolean canSwipeManually() {
        return this == AutomaticAndManual || this == Manual;
    }

    boolean canSwipeAutomatically() {
        return this == AutomaticAndManual || this == Automatic;
    }
}
