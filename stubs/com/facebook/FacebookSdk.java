package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK core (an outside service, not served here): keeps the
 * application id and context; nothing is sent anywhere.
 */
public class FacebookSdk {
    private static String applicationId;
    private static Context applicationContext;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
