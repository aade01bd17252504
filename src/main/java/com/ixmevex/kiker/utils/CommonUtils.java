/*
 * Static helpers with no shared state. Google Play services is first ruled out for devices whose
 * network country reads "cn"/"zh", whose SIM operator code matches a listed prefix, or whose brand
 * maps to "huawei"; otherwise GoogleApiAvailability is asked. The class also tells whether this
 * process is named after the package, reads device and subscriber identifiers, and converts
 * between "yyyy-MM-dd HH:mm:ss" strings, Dates, display text and comma-joined lists. Each date
 * helper builds a new SimpleDateFormat per call, in the default locale and time zone. Several
 * failure paths log and return the input, an empty string or null instead of throwing.
 */
package com.ixmevex.kiker.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CommonUtils {
    private static final String TAG = "CommonUtils";
    /**
     * 检查手机上是否安装了Google Play服务，Google服务的必备条件
     */
    public static boolean checkPlayServices(Context context) {
        // Runs the full check, including the country and brand pre-checks.
        return checkPlayServices(context, false);
    }

    public static boolean inChina(Context context) {
        // Any exception, such as a missing telephony service, is logged and ends in false.
        try {
            TelephonyManager cellManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkISO = cellManager.getNetworkCountryIso();
            Logger.i(TAG, "current networkISO=" + networkISO);
            if (networkISO != null && (networkISO.equalsIgnoreCase("cn") || networkISO.equalsIgnoreCase("zh")))
                return true;
            // The network country is tried first; the SIM operator code is a second chance that
            // matches by prefix only.
            networkISO = cellManager.getSimOperator();
            Logger.i(TAG, "current getSimOperator=" + networkISO);
            if (networkISO != null && (networkISO.startsWith("46000")
                    || networkISO.startsWith("46002")
                    || networkISO.startsWith("46001")
                    || networkISO.startsWith("46003")))
                return true;

        } catch (Exception e) {
            Logger.i(TAG, "parse country error:" + Log.getStackTraceString(e));
        }
        return false;
    }

    public static String getDeviceModel() {
        String channelName = android.os.Build.MANUFACTURER;
        Logger.i("getDeviceModel", "~ android current MANUFACTURER ~" + channelName);
        String brand = Build.BRAND;
        // Brand wins over manufacturer: a Honor brand or any brand containing "huawei" yields
        // "huawei" whatever MANUFACTURER says.
        if (brand != null && (brand.equalsIgnoreCase("Honor") || brand.toLowerCase().contains("huawei")))
            channelName = "huawei";
        if (channelName != null && channelName.equals("Xiaomi"))
            channelName = "xiaomi";
        if (channelName != null && channelName.toLowerCase().equals("oppo"))
            channelName = "oppo";
        if (channelName != null && channelName.toLowerCase().equals("vivo"))
            channelName = "vivo";

        // A null manufacturer becomes "" so the final toLowerCase cannot fail; all other values
        // are just lowercased, e.g. "Samsung" becomes "samsung".
        if (channelName == null)
            channelName = "";
        Logger.i("getDeviceModel", "~ get android current model ~" + channelName);

        return channelName.toLowerCase();
    }

    public static boolean huaweiModel(String model) {
        // Expects a non-null, already lowercased value such as getDeviceModel returns.
        return model.contains("huawei");
    }

    /**
     * 检查手机上是否安装了Google Play服务，Google服务的必备条件
     */
    public static boolean checkPlayServices(Context context, boolean isTest) {
        // With isTest true, the country and brand pre-checks are skipped and only the Google API
        // result decides.
        if (!isTest) {
            if (inChina(context)) {
                return false;
            }
            if (huaweiModel(getDeviceModel())) {
                return false;
            }

        }
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int googlePlayServicesCheck = googleApiAvailability.isGooglePlayServicesAvailable(context);
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SUCCESS:
                Logger.i("LoginApi", "This device is support google play service.");
                return true;
            default:
                // Only the log message depends on whether the error is user-resolvable; every
                // non-SUCCESS code returns false.
                if (googleApiAvailability.isUserResolvableError(googlePlayServicesCheck)) {
                    Logger.i("LoginApi", "This device do not have the google play service.");
                } else {
                    Logger.i("LoginApi", "This device is not supported.");
                }
                return false;
        }
    }

    /* 判断当前进程是否为主进程*/
    public static boolean isMainPid(Context context) {
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            // If no running process has our pid, processName stays "" and the method returns
            // false.
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                break;
            }
        }
        String packageName = context.getPackageName();

        // Package names that are empty or contain ":" or "push" are rejected before any
        // comparison.
        if (TextUtils.isEmpty(packageName) || packageName.contains(":") || packageName.contains("push")) {
            Logger.i(TAG, "is not UI process:" + packageName);
            return false;
        } else if (packageName.equals(processName)) {
            Logger.i(TAG, "is UI process:" + packageName);
            return true;
        } else {
            Logger.i(TAG, "running process name is :" + processName);
            return false;
        }
    }

    /**
     * 获取设备标识：API 29 及以上返回 ANDROID_ID，否则返回空字符串
     */

    @SuppressWarnings("deprecation")
    public static final String getIMEI(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            return "";
        }
    }

    /**
     * 获取IMSI
     */
    public static String getIMSI(Context context) {

        String imsi = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = mTelephonyMgr.getSubscriberId();
            // A null subscriber id is normalised to "", so callers get "" both for no value and
            // for an exception.
            imsi = ((imsi == null) ? "" : imsi);
            return imsi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imsi;

    }

    public static String convertTimeForChatListItem(Context context, String time) {
        try {
            // Null or empty input is returned unchanged.
            if (TextUtils.isEmpty(time)) {
                return time;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = format.parse(time);
            StringBuffer sb = new StringBuffer();
            // The date is turned into an epoch-millisecond string before formatting; if that later
            // call throws, this millisecond string, not the original input, is returned.
            sb.append(date.getTime());
            time = sb.toString();
            time = BasisTimesUtils.getTimeStateNew(time);
            return time;
        } catch (Exception e) {
            e.printStackTrace();
            return time;

        }

    }

    public static String converTiemForMessage(String time) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = format.parse(time);

            // Keeps only the time of day in 12-hour form, e.g. "14:05:00" becomes "2:05 PM" in an
            // English locale; on a parse error the input string is returned as is.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
            time = sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String formateDate(Date date) {
        return formateDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formateSignDate(Date date) {
        return formateDate(date, "yyyyMMddHHmmss");
    }

    public static String formateDate(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    public static Date parseDate(String date) {
        return parseDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getOnlineStatus(String lastOnlineTime) {
        String status = null;
        try {
            // parseDate returns null on bad input, so getTime throws and the catch leaves status
            // null.
            String curr_time = parseDate(lastOnlineTime).getTime() + "";
            if (TextUtils.isEmpty(curr_time))
                return "";

            // 秒级时间戳补成毫秒
            if (Long.valueOf(curr_time).longValue() / Long.valueOf("1000000000000").longValue() < 1 &&
                    Long.valueOf(curr_time).longValue() / Long.valueOf("1000000000").longValue() >= 1) {
                // Values from 1e9 up to just below 1e12 are treated as seconds and scaled to
                // milliseconds, e.g. 1500000000 becomes 1500000000000.
                curr_time += "000";
            }

            Timestamp loginTimestamp = new Timestamp(Long.valueOf(curr_time).longValue());
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");


            long differByDay = currentTimestamp.getTime() - loginTimestamp.getTime();
            // Whole days since last online decide the label: 0 or 1 is "Online", 2 to 7 is "Within
            // a week", 8 to 29 is "Within a month", and 30 or more leaves null.
            if (differByDay / (24 * 3600 * 1000) < 30) {
                if (differByDay / (24 * 3600 * 1000) <= 7 && differByDay / (24 * 3600 * 1000) >= 2) {
                    status = "Within a week";
                } else if (differByDay / (24 * 3600 * 1000) < 2)
                    status = "Online";
                else
                    status = "Within a month";
            }
        } catch (Exception e) {
        }
        return status;
    }

    public static Date parseDate(String date, String pattern) {
        SimpleDateFormat formate = new SimpleDateFormat(pattern);
        Date time = null;
        try {
            // Returns null when the text does not match the pattern.
            time = formate.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String convertImgsToStr(List<String> list) {
        return convertTagsToStr(list);
    }

    public static List<String> parseImgs(String imgs) {
        return parseTags(imgs);
    }

    public static String convertTagsToStr(List<String> list) {
        // The list must be non-null; an empty list gives null, not "".
        if (list.isEmpty())
            return null;
        String ret = "";
        for (int i = 0; i < list.size(); i++) {
            // Each item gets a leading comma, and substring(1) drops the first, e.g. ["a","b"]
            // gives ",a,b" then "a,b".
            ret += "," + list.get(i);
        }
        return ret.substring(1);
    }

    public static List<String> parseTags(String str) {

        if (!TextUtils.isEmpty(str)) {
            // String.split drops trailing empty items, so "a,b," gives [a, b] while "a,,b" keeps
            // an empty middle item.
            String[] tags = str.split(",");
            // The result is copied into an ArrayList so callers can add or remove items; null or
            // empty input gives a new empty list.
            return new ArrayList<String>(Arrays.asList(tags));

        } else {
            return new ArrayList<>();
        }
    }

    public static String parseDistance(double distance) {
        String distanceParse;
        // Values outside 1 to 500 are clamped to "<1" or ">500"; the bounds themselves and values
        // in between print as doubles, e.g. 3 gives "3.0".
        if (distance < 1) {
            distanceParse = "<1";
        } else if (distance > 500) {
            distanceParse = ">500";
        } else {
            distanceParse = "" + distance;
        }
        return distanceParse;
    }
}
