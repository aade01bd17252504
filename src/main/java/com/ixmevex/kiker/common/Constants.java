/*
 * Holds app-wide settings: server address, third-party keys, page sizes, intent and bundle keys,
 * event name strings and gift tables. Most fields are public static but not final, so any class
 * can reassign them at runtime; the final ones are fixed.
 */
package com.ixmevex.kiker.common;

import com.ixmevex.kiker.R;

public class Constants {
    public static String SERVER_HOST = "203.0.113.10";
    public static int SERVER_PORT = 8080;
    public static String BUGLY_KEY = "YOUR_BUGLY_APP_ID";
    public static int LIVE_SELECT_SIZE = 2;
    public static int ORDINARY_GROUP_VOICE_COUNT = 20;
    public static int ORGANIZATION_GROUP_VOICE_COUNT = 20;

    public static final String TERMS_URL = "http://app.example/TERMS_OF_USE.html";
    public static final String PRIVACY_URL = "http://app.example/PrivacyPolicy.html";
    public static final String RONG_IM_KEY = "YOUR_RONG_IM_APP_KEY";
    public static final String RONG_IM_STAGE_KEY = "YOUR_RONG_IM_STAGE_APP_KEY";
    public static final String CMD_MESSAGE_LIKE = "GOLIVE_userlike_send";
    public static final String EVENT_PROFILE_INFO_CHANGED = "com.ixmevex.hoo.Profile.profileChanged";
    public static final String EVENT_MOMENT_COMMENT_INFO_CHANGED = "com.ixmevex.hoo.Moment.commentsChanged";
    public static final String EVENT_BOOST_INFO_CHANGED = "com.ixmevex.hoo.boost.boostChanged";
    public static final String EVENT_NETWORK_CHANGED = "com.ixmevex.hoo.network.networkChanged";
    public static final String BUGLY_PRODUCT_KEY = "YOUR_BUGLY_APP_ID";
    public static int HOME_PAGE_SIZE = 10;
    public static String APP_ID_QQ = "YOUR_QQ_APP_ID";

    public static String GROUPKD_KEY = "groupkd_key";
    public static String CHAT_FLAG = "chat_flag_key";
    public static boolean SHOWBOTTOM = false;


    public static String APP_ID_DINGTALK = "YOUR_DINGTALK_APP_ID";

    public static boolean COPY = false;

    public static int SELECT_PHOTO_CORP_REQUEST_CODE = 16;
    public static final String USER_PREF_NAME = "user_account_info";

    public static String CHAT_TYPE_KEY = "chat_type_key";

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; the product is computed in int, fits, and is then
     * widened to long.
     */
    public static long MAX_FILE_SEND_LIMITED_SIZE = 20 * 1024 * 1024;
    public static String LAUNCH_FLAG = "launch_flag";

    /**
     * The array reference is final but its elements can still be overwritten; icons and scores
     * each hold eight entries, so one index is valid in both.
     */
    public static final int[] icons = new int[]{R.mipmap.gift_1, R.mipmap.gift_2, R.mipmap.gift_3
            , R.mipmap.gift_4, R.mipmap.gift_5, R.mipmap.gift_6, R.mipmap.gift_7, R.mipmap.gift_8};
    public static final int[] scores = new int[]{50, 100, 200, 300, 500, 800, 1000, 2000};
    public static final String dir_synthesized_image = "synthesizedImage";
    public static String appName = "GoLive";
    public static int PAGE_SIZE = 15;
    public static final int CHOOSE_TAG = 1;
    /**
     * Bundle key that CommonManager.login uses to pass the value 15 to CommonActivity.
     */
    public static String DATA_KEY = "data_key";
    public static String NEWUSER = "ZQNEWUSER";
}
