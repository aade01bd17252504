package com.ixmevex.kiker.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.NetUtil;

/**
 * Turns system connectivity changes into a local "networkChanged" broadcast. DATA_KEY is true when
 * a network is available and false when none is, as App's network callback sends it.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetWorkStateReceiver";
    private static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private NetUtil.NetType netType;

    /**
     * Actions other than CONNECTIVITY_CHANGE are ignored. An intent with a null action throws
     * NullPointerException here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //如果相等的话就说明网络状态发生了变化
        if (intent.getAction().equalsIgnoreCase(ANDROID_NET_CHANGE_ACTION)) {
            Logger.d(TAG, "网络状态发生了改变...");
            if (!NetUtil.isNetworkAvailable(context)) {
                // 发生网络变化的广播，广播类型为 Local 类型
                Intent localIntent = new Intent(Constants.EVENT_NETWORK_CHANGED);
                localIntent.putExtra(Constants.DATA_KEY, false); // 网络连接断开
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(localIntent);
                Logger.d(TAG, "网络连接断开...");

            } else {
                // 发生网络变化的广播，广播类型为 Local 类型
                Intent localIntent = new Intent(Constants.EVENT_NETWORK_CHANGED);
                localIntent.putExtra(Constants.DATA_KEY, true); // 网络连接成功
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(localIntent);
                Logger.d(TAG, "网络连接成功...| 当前的网络类型为: " + netType);

            }
        }

    }
}
