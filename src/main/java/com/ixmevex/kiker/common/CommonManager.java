/*
 * Groups app-wide account, counter, version and location tasks that screens call on one
 * CommonManager instance. login stores the user and token, then opens either CommonActivity or
 * MainActivity and closes the calling screens. getlikeCount fires two list requests whose
 * callbacks share likeCount and viewCount, using -1 to mean a result has not arrived yet. Because
 * of that, whichever callback finishes second reports the summed total to the listener set through
 * setFetchTotalCountListener. checkNewVersion and getCurrentLocation hand their results to
 * callbacks the caller supplies, while fetchSomeRandomChat only pings the server after a random
 * delay.
 */
package com.ixmevex.kiker.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.GuideActivity;
import com.ixmevex.kiker.MainActivity;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.MessageUtils;
import com.ixmevex.kiker.utils.SPUtil;
import com.dalromex.api.LocationUtils;
import com.dalromex.api.LoginApi;
import com.dalromex.api.MyLocation;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CommonManager {

    /**
     * Receives the summed count from getlikeCount; it may stay null, in which case the total is
     * dropped.
     */
    private fetchTotalCountListener fetchTotalCountListener;

    /**
     * -1 means this count has not arrived in the current getlikeCount round; each callback checks
     * the other field against -1 before reporting.
     */
    private int likeCount = -1;
    private int viewCount = -1;

    /**
     * Persists the user info and token before the login call and before any navigation. A
     * hiddenstate of 1 opens CommonActivity with DATA_KEY set to 15; any other value opens
     * MainActivity with FLAG_ACTIVITY_CLEAR_TOP. The calling activity and any live GuideActivity
     * are then finished, so back does not return to them.
     */
    public void login(BaseActivity activity, UserInfo userInfo) {
        SPUtil.saveUserInfo(userInfo);
        SPUtil.saveToken(userInfo.accessToken);
        LoginApi.login(SPUtil.getAccount());
        MessageUtils.insertWelcomeTips();
        if (userInfo.hiddenstate == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, 15);
            activity.lunchActivity(CommonActivity.class, bundle);
        } else {
            activity.lunchActivity(MainActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        activity.finish();
        if (GuideActivity.instance != null) {
            GuideActivity.instance.finish();
        }
    }

    /**
     * Fires once after a random delay of 0 to 9999 ms on a new Timer thread per call, which ends
     * once it has fired. The result of the activity update is ignored.
     */
    public void fetchSomeRandomChat() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only a stored, non-empty token triggers the activity update; without one no
                // request is sent, but the timer is still cancelled.
                if (!TextUtils.isEmpty(SPUtil.getToken())) {
                    ApiManager.getInstance().updateUserActiveTime(App.getInstance(), aBoolean -> {

                    });
                }
                // Cancelling from inside run ends this Timer's thread; without it the thread would
                // stay alive after its single task.
                timer.cancel();
            }
        }, (long) (Math.random() * 10000));
    }

    public void setFetchTotalCountListener(fetchTotalCountListener fetchTotalCountListener) {
        this.fetchTotalCountListener = fetchTotalCountListener;
    }

    public interface fetchTotalCountListener {
        public void count(int count);
    }

    public interface notifyViewNewLookListener {
        public void viewed();
    }

    public interface notifyTotalCountListener {
        void count(int count);
    }

    /**
     * Calls the listener only on a successful response whose version string differs from the
     * installed versionName. This is plain string inequality, not ordering: server "1.3" against
     * local "1.2" or against local "1.4" both trigger update. A State of 1 marks the update as
     * required. Nothing is called on failure, on equal versions, or when the package lookup
     * throws.
     */
    public void checkNewVersion(OnNewVersionCheckedListener listener) {
        ApiManager.getInstance().getNewVerison(App.getInstance(), responseData -> {
            if (responseData.success) {
                JSONObject jObj = (JSONObject) responseData.data;
                int read_state = jObj.optInt("State");
                String version = jObj.optString("version");
                String content = "";
                try {
                    String localVersion = App.getInstance().getPackageManager()
                            .getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
                    int localVersionCode = App.getInstance().getPackageManager()
                            .getPackageInfo(App.getInstance().getPackageName(), 0).versionCode;
                    if (!version.equals(localVersion)) {
                        content = jObj.optString("content");
                        listener.update(read_state == 1, version, content);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public interface OnNewVersionCheckedListener {
        void update(boolean required, String version, String content);
    }


    /**
     * Resets both counts to -1 before the two requests, so a total is reported only after both
     * callbacks of this round succeed; if either fails, no total is reported. Each request asks
     * for page "1" with "30" items and counts entries whose isnew is non-zero. Example: 4 new
     * likers and 2 new viewers give count(6), sent from whichever callback runs second.
     */
    public void getlikeCount() {
        likeCount = -1;
        viewCount = -1;
        ApiManager.getInstance().getLikeMeCardsList(App.getInstance(),
                "1",
                "30",
                responseData -> {
                    if (responseData.success) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<CardEntity>>() {
                        }.getType();
                        List<CardEntity> datas = gson.fromJson(responseData.data.toString(), type);
                        // Setting 0 before the loop marks the like count as arrived, even when the
                        // list is empty.
                        likeCount = 0;
                        for (int i = 0; i < datas.size(); i++) {
                            if (datas.get(i).isnew != 0) {
                                likeCount++;
                            }
                        }
                        // Report the total only once both counts have arrived
                        if (viewCount >= 0) {
                            if (fetchTotalCountListener != null) {
                                fetchTotalCountListener.count(likeCount + viewCount);
                            }
                        }
                    }
                });

        ApiManager.getInstance().whoViewedMe(App.getInstance(), "1", "30", responseData -> {
            if (responseData.success) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<CardEntity>>() {
                }.getType();
                List<CardEntity> datas = gson.fromJson(responseData.data.toString(), type);
                viewCount = 0;
                for (int i = 0; i < datas.size(); i++) {
                    if (datas.get(i).isnew != 0) {
                        viewCount++;
                    }
                }
                // Mirrors the like callback's check: the total is reported only once likeCount is
                // no longer -1.
                if (likeCount >= 0) {
                    if (fetchTotalCountListener != null) {
                        fetchTotalCountListener.count(likeCount + viewCount);
                    }
                }
            }
        });
    }

    /**
     * When the location is null, nothing further happens and the callback is never called.
     * Otherwise the coordinates are sent to the server and the reply is ignored.
     * AsyncTaskUtils.doAsync then reverse-geocodes them, saves latitude and longitude to
     * preferences and passes a map of latitude, longitude and address to locationResultCallback.
     */
    public void getCurrentLocation(BaseActivity activity, LocationResultCallback locationResultCallback) {
        new MyLocation().getLocation(activity, new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (location == null) {
                    return;
                }
                try {
                    ApiManager.getInstance().updateLocation(App.getInstance(), location.getLatitude(), location.getLongitude(),
                            data -> {

                            });
                    AsyncTaskUtils.doAsync(() -> {
                        String[] addess = LocationUtils.geocodeAddr(App.getInstance(), location.getLatitude(), location.getLongitude());
                        Map<String, Object> map = new HashMap<>();
                        map.put("latitude", location.getLatitude());
                        map.put("longitude", location.getLongitude());
                        SPUtil.saveLatitude(location.getLatitude());
                        SPUtil.saveLongitude(location.getLongitude());
                        // Falls back from element 1 to 2 to 3 of the geocoded array and takes the
                        // first non-empty one; if all three are empty, the map holds element 3 as
                        // it is.
                        String addressTmp = addess[1];
                        if (TextUtils.isEmpty(addressTmp)) {
                            addressTmp = addess[2];
                        }
                        if (TextUtils.isEmpty(addressTmp)) {
                            addressTmp = addess[3];
                        }
                        map.put("address", addressTmp);
                        return map;
                    }, locationAddress -> locationResultCallback.result(locationAddress),
                            e -> {
                                e.printStackTrace();
                                Logger.e("CommonManager", "getCurrentLocationError:" + Log.getStackTraceString(e));
                            });
                } catch (Exception e) {

                    // Failures thrown while starting the update or the async work are only logged,
                    // and the callback is not called.
                    Logger.e("CommonManager", "getCurrentLocationError erorInfo:" + Log.getStackTraceString(e));

                }
            }
        }, false);
    }

    public interface LocationResultCallback {
        void result(Map<String, Object> data);
    }
}
