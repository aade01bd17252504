/*
 * Application subclass that exposes itself through a static instance and prepares app-wide
 * services when the process starts. onCreate first stores the instance, then sets up logging, the
 * emoji map, the messaging SDK, its config and crash reporting. It then registers a network
 * callback that turns connectivity changes into local broadcasts, and on Android P and later gives
 * WebView a per-process data directory suffix. logout clears the saved token and then, on a worker
 * thread, signs out through LoginApi, optionally restarts at GuideActivity with the logout code,
 * and finishes MainActivity and the calling activity.
 */
package com.ixmevex.kiker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.chat.ImEmotionMap;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.dalromex.api.ConfigApi;
import com.dalromex.api.LoginApi;
import com.dalromex.api.MessagingApi;

import java.util.LinkedList;
import java.util.List;

public class App extends Application {
    private String TAG = "Application";
    private static App instance;
    private List<Activity> activityLinkedList = new LinkedList<>();  //要关闭的activity
    private List<Activity> outLinkedList = new LinkedList<>(); //过滤掉不用关闭的activity

    public static App getInstance() {
        return instance;
    }

    public long initTime = System.currentTimeMillis();

    /**
     * Process name compared against the current one; only processes with a different name get a
     * WebView data directory suffix.
     */
    private String PROCESSNAME = "com.holding.webviewtest";

    /**
     * 避免webview 多进程情况下多次调用setDataDirectorySuffix抛异常
     */
    public void webviewSetPath(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // WebView allows only one data directory per process, so each process other than the
            // one named in PROCESSNAME gets its own suffix, taken from its process name.
            String processName = getProcessName(context);
            if (!PROCESSNAME.equals(processName)) {//判断不等于默认进程名称
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * Finds the running process whose pid matches this one and returns its name; returns null when
     * the context is null or no entry matches.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public void apiInit() {
        // init im
        Logger.init(getInstance());
        ImEmotionMap.initEmotionMap(this);
        MessagingApi.init(App.getInstance());
        ConfigApi.setConfig(1, 1, "true");
        if (ApiManager.IsStage()) {
            ConfigApi.setConfig(1, 2, "");
        } else {
            ConfigApi.setConfig(1, 2, "");
        }

        CrashReport.initCrashReport(getApplicationContext(), Constants.BUGLY_KEY, false);
    }

    private void netWorkInit() {
        // 监听网络状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest request = new NetworkRequest.Builder()
                        .build();
                // A default NetworkRequest is used, so any network becoming available or lost
                // fires the callbacks. Receivers of EVENT_NETWORK_CHANGED read a boolean under
                // DATA_KEY: true on onAvailable and false on onLost. Any exception during
                // registration is only printed, so the app starts without these broadcasts.
                cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        Logger.i(TAG, "网络已连接");
                        Intent intent = new Intent(Constants.EVENT_NETWORK_CHANGED);
                        intent.putExtra(Constants.DATA_KEY, true);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        Logger.i(TAG, "网络断开");
                        Intent intent = new Intent(Constants.EVENT_NETWORK_CHANGED);
                        intent.putExtra(Constants.DATA_KEY, false);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int mFinalCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before apiInit and netWorkInit, which call getInstance() and would otherwise
        // get null.
        instance = this;
        apiInit();
        netWorkInit();

        // Any exception while setting the suffix, including one from a null process name, is
        // caught and logged so startup goes on.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName(this);
                if (!PROCESSNAME.equals(processName)) {//判断不等于默认进程名称
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setDataDirectorySuffix err: " + e.getMessage());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is switched on only when the app is built
            // debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files are
        // loadable by the time apiInit runs.
        MultiDex.install(this);
    }

    public void onTerminate() {
        super.onTerminate();
    }


    /**
     * Same as the three-argument form with startPage true, so the user always lands on the guide
     * page.
     */
    public void logout(final Context context, final int logOutCode) {
        logout(context, logOutCode, true);
    }

    /**
     * @param context
     * @param logOutCode
     * @param startPage  true 跳转到登录页面，false 留在当前页面。
     */
    public void logout(final Context context, final int logOutCode, final boolean startPage) {
        SPUtil.saveToken("");//a later start shows the landing page
        // LoginApi.logout runs off the main thread; navigation and finishing follow only after it
        // returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginApi.logout();//登录登出
                if (startPage) {
                    Intent intent = new Intent(context, GuideActivity.class);
                    // Started from the Application context, so NEW_TASK is required; CLEAR_TASK
                    // removes the existing activities. The logout code travels under DATA_KEY and
                    // GuideActivity.checkLogStatus reads it, for example code 9 shows the
                    // blocked-account dialog.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra(Constants.DATA_KEY, logOutCode);
                    startActivity(intent);
                }
                // MainActivity clears instance in onDestroy, so this finishes it only while it is
                // alive.
                if (MainActivity.instance != null) {
                    MainActivity.instance.finish();
                }
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        }).start();
    }
}
