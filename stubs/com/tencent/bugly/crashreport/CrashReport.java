package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tencent Bugly crash reporting SDK (an outside service, not served here):
 * nothing is collected or uploaded; initialisation is only logged.
 */
public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "crash reporting stand-in: nothing is uploaded");
    }
}
