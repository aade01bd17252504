/*
 * Reads the active network from ConnectivityManager and reports whether it is connected and what
 * kind it is. A null context, a missing service and no active network all count as no connection.
 */
package com.ixmevex.kiker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks on the active network.
 */
public class NetUtil {

    public enum NetType {
        NONE, WIFI, MOBILE, OTHER
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static NetType getNetType(Context context) {
        NetworkInfo info = context == null ? null : activeNetwork(context);
        // A network that exists but is not yet connected gives NONE, in line with
        // isNetworkAvailable.
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetType.WIFI;
        }
        // Any connected type other than Wi-Fi or mobile, such as Ethernet, maps to OTHER.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NetType.MOBILE : NetType.OTHER;
    }
}
