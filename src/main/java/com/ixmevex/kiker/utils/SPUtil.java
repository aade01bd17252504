/*
 * Wraps two app-private SharedPreferences files behind static getters and setters for the
 * signed-in user's session and settings. The main file holds login mode, tokens, profile JSON,
 * vcards and font scale, and clear() wipes it. The second file keeps the last country code, mobile
 * and email, per-account passwords, and per-user tag and time strings, so these survive that wipe.
 * Several keys are built by prefixing the id from getUserID(), so saveUserID or saveUserInfo must
 * run first for those values to belong to the right user. Parsed user info, assistants and font
 * scale are cached in static fields, and the two filters are kept only in memory.
 */
package com.ixmevex.kiker.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.PeopleEntity;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.model.chat.XmppConnection;
import com.dalromex.api.Account;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPUtil {

    public static final String LastBusinessDistrict = "LastBusinessDistrict";
    public static final String LastBusinessDistrictID = "LastBusinessDistrictID";
    public static final String LastBusinessDistrictLogo = "LastBusinessDistrictLogo";

    private SPUtil() {
    }

    private static final String FILE_NAME = "user_info_config_data";
    private static final String Mobile = "mobile";
    private static final String CODE = "country_code";
    private static final String MY_VCARD_LIST = "my_vcard_list";
    private static final String UserID = "userID";
    private static final String PASSWORD = "password";
    private static final String TOKEN = "access_token";
    private static final String QRCODE_URL = "web_qrc_url";
    private static final String NICKNAME = "nickname";
    private static final String USERNAME = "username";
    private static final String IM_TOKEN = "im_access_token";
    private static final String WEB_MANAGER_URL = "web_manager_url";
    private static final String USER_HAS_PSD = "USER_HAS_PSD";
    private static String USER_INFO = "user_info";
    private static final String USER_HAS_COMPANY = "has_company";
    private static final String USER_PRIVATE_PSD = "USER_PRIVATE_PSD";

    private static final String TAG = "SharedPreferencesUtil";
    private static final String LAST_USER_CODE = "last_country_code";
    private static final String LAST_USER_Mobile = "last_mobile";
    private static final String LAST_USER_EMAIL = "last_user_email";
    /**
     * Opened lazily by getSp and getLastSp on first use, then reused for every later call.
     */
    private static SharedPreferences sp, lastSp;
    /**
     * In-memory copy of the profile. saveUserInfo sets it, as does the first successful JSON read
     * in getUserInfo, and clear() resets it to null.
     */
    private static UserInfo currentUserInfo;
    /**
     * Maps a phone number matched by RegexValidateUtils to its entity. A second entity with the
     * same matched number overwrites the first.
     */
    public static HashMap<String, PeopleEntity> registerAccount = new HashMap<>();
    /**
     * Never written to preferences, so both values are lost when the process ends.
     */
    private static String momentFilter, searchFilter;
    public static int applyCount;

    public static int LOGIN_BY_PSD = 1;
    public static int LOGIN_BY_OTP = 2;
    private static String LOGIN_MODE = "LOGIN_MODE";

    public static void saveLoginModel(int loginMode) {
        saveLoginModel(loginMode, true);
    }

    /**
     * Passing hasPsd false leaves any stored password flag as it is rather than clearing it.
     */
    public static void saveLoginModel(int loginMode, boolean hasPsd) {
        getSp().edit().putInt(LOGIN_MODE, loginMode).apply();
        if (hasPsd) {
            saveUserHasPsd(true);
        }
    }

    public static int getLoginModel() {
        // Returns -1 when no mode was ever saved, which matches neither LOGIN_BY_PSD nor
        // LOGIN_BY_OTP.
        return getSp().getInt(LOGIN_MODE, -1);
    }

    private static boolean useMathPhone = false;

    private static String COUNTRY_CODE = "+86";//default country code.:+86

    public static void saveCode(String code) {
        // drops the first character when the code contains a "+"
        if (code.contains("+")) {
            code = code.substring(1);
        }
        // The code is mirrored into the last-user file, so clear() does not erase it.
        getSp().edit().putString(CODE, code).apply();
        saveLastCode(code);
    }

    public static void saveUid(int uid) {
        getSp().edit().putInt("hfUID", uid).apply();
    }

    public static int getUid() {
        return getSp().getInt("hfUID", 0);
    }

    public static void saveLatitude(double latitude) {
        saveString("lat", "" + latitude);
    }

    public static void saveLongitude(double longitude) {
        saveString("lng", "" + longitude);
    }

    public static String getLat() {
        return getString("lat", "0");
    }

    public static String getLng() {
        return getString("lng", "0");
    }

    public static void saveString(String key, String content) {
        getSp().edit().putString(key, content).apply();
    }

    public static String getString(String key, String defaultValue) {
        return getSp().getString(key, defaultValue);
    }

    public static int saveInt(String key, int defaultValue) {
        return getSp().getInt(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return getSp().getInt(key, defaultValue);
    }


    public static boolean getBoolean(String key, boolean defaultValue) {
        return getSp().getBoolean(key, defaultValue);
    }

    public static void saveBoolean(String key, boolean value) {
        getSp().edit().putBoolean(key, value).apply();
    }


    /**
     * Callers pass a code that saveCode has already stripped once, so this removes another leading
     * character only if a "+" is still present.
     */
    private static void saveLastCode(String code) {
        String tmp = code;
        if (code.contains("+")) {
            tmp = code.substring(1);
        }
        getLastSp().edit().putString(LAST_USER_CODE, tmp).apply();
    }


    public static boolean check(String flag) {
        // An empty or null flag name returns false without touching preferences.
        if (TextUtils.isEmpty(flag)) {
            return false;
        } else {
            return getSp().getBoolean(flag, false);
        }
    }


    public static String getLastCode() {
        // Saved codes have their "+" stripped, but this default keeps it, so callers must accept
        // both forms; getLastMobile normalises them.
        return getLastSp().getString(LAST_USER_CODE, COUNTRY_CODE);
    }

    /**
     * get user country code, defaulting to +86 when none is stored.
     */
    public static String getCode() {
        return getSp().getString(CODE, COUNTRY_CODE);
    }


    public static void saveMobile(String mobile) {
        getSp().edit().putString(Mobile, mobile).apply();
        saveLastMobile(mobile);
    }


    private static void saveLastMobile(String mobile) {
        getLastSp().edit().putString(LAST_USER_Mobile, mobile).apply();
    }


    public static void saveLastUserEmail(String email) {
        getLastSp().edit().putString(LAST_USER_EMAIL, email).apply();
    }


    public static void saveInterestTags(String data) {
        // The key is the user id plus a suffix, so each account keeps its own tags. With no stored
        // id the key is just "interest", shared by everyone.
        getLastSp().edit().putString(getUserID() + "interest", data).apply();
    }

    public static String getInterestTags() {
        return getLastSp().getString(getUserID() + "interest", null);
    }

    public static String getPersonalityTags() {
        return getLastSp().getString(getUserID() + "personality", null);
    }

    public static void savePersonalityTags(String data) {
        getLastSp().edit().putString(getUserID() + "personality", data).apply();
    }


    /**
     * Returns null until saveMomentFilter is called in this process.
     */
    public static String getMomentFilter() {
        return momentFilter;
    }


    public static void saveMomentFilter(String momentFilter) {
        SPUtil.momentFilter = momentFilter;
    }


    public static String getBootTime() {
        return getLastSp().getString(getUserID() + "boost_time", null);
    }

    public static String getDiscoverTime() {
        return getLastSp().getString(getUserID() + "discover_time", null);
    }


    public static void saveBoostTime(String boostTime) {
        getLastSp().edit().putString(getUserID() + "boost_time", boostTime).apply();
    }

    public static void saveDiscoverTime(String boostTime) {
        getLastSp().edit().putString(getUserID() + "discover_time", boostTime).apply();
    }

    public static String getSearchConditionFilter() {
        return searchFilter;
    }

    public static void saveSearchConditionFilter(String searchFilter) {
        SPUtil.searchFilter = searchFilter;
    }


    /**
     * The account number itself is the key in the last-user file, so one entry is kept per account
     * and it survives clear().
     */
    public static void saveLastPwd(String accountNum, String saveLastPwd) {
        getLastSp().edit().putString(accountNum, saveLastPwd).apply();
    }



    public static String getsLastUserEmail() {
        return getLastSp().getString(LAST_USER_EMAIL, "");
    }

    public static String getsLastPwd(String accountNum) {
        return getLastSp().getString(accountNum, "");
    }

    /**
     * get last login mobile. we will clear mobile code here.
     */
    public static String getLastMobile() {

        // Strips the country prefix for display. For example, with stored code "86" and mobile
        // "8612345", both get a "+", and "+8612345" starts with "+86", so "12345" is returned. A
        // mobile without that prefix comes back with a "+" added.
        String lastMobile = getLastSp().getString(LAST_USER_Mobile, "");
        if (!TextUtils.isEmpty(lastMobile)) {
            String code = getLastCode();
            if (!code.startsWith("+")) {
                code = "+" + code;
            }
            if (!lastMobile.startsWith("+")) {
                lastMobile = "+" + lastMobile;
            }
            if (lastMobile.startsWith(code)) {
                lastMobile = lastMobile.substring(code.length());
            }

        }
        return lastMobile;
    }

    public static String getMobile() {
        return getSp().getString(Mobile, "");
    }

    private static SharedPreferences getSp() {
        if (sp == null) {
            // Depends on App.getInstance() being ready; calling this before the application object
            // exists would fail here.
            sp = App.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        }
        return sp;
    }

    private static SharedPreferences getLastSp() {
        if (lastSp == null) {
            lastSp = App.getInstance().getSharedPreferences("last_user_info", Context.MODE_PRIVATE);
        }
        return lastSp;
    }

    public static void saveBitamap(String key, Bitmap b) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 80 has no effect. The bytes are Base64-encoded
        // because preferences store only strings.
        b.compress(Bitmap.CompressFormat.PNG, 80, baos);
        byte[] bytes = baos.toByteArray();
        String base64String = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
        getSp().edit().putString(key, base64String).apply();
    }

    public static Bitmap getBitamap(String key) {
        String bitmap = getSp().getString(key, "");
        // A missing key returns null. Bytes that do not form an image also yield null from
        // decodeStream.
        if (TextUtils.isEmpty(bitmap)) {
            return null;
        }
        byte[] bytes = Base64.decode(bitmap, Base64.DEFAULT);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
    }

    public static void saveNickname(String nickName) {
        getSp().edit().putString(NICKNAME, nickName).apply();
    }

    public static String getNickname() {
        return getSp().getString(NICKNAME, "");
    }

    public static void saveHotId(String id) {
        getSp().edit().putString("HotId", id).apply();
    }

    public static String getHotId() {
        return getSp().getString("HotId", "");
    }

    public static void saveUsername(String name) {
        getSp().edit().putString(USERNAME, name).apply();
    }

    public static void saveHuaweiNotyId(String id) {
        getSp().edit().putString("HuaweiNotyId", id).apply();
    }

    public static void clearHuaweiNotyId() {
        getSp().edit().putString("HuaweiNotyId", "").apply();
    }

    public static String getUsername() {
        // Reads the name from the cached user profile, not from the USERNAME key that saveUsername
        // writes.
        return getUserInfo().getName();
    }

    public static void saveUserID(String id) {
        getSp().edit().putString(UserID, id).apply();
    }

    /**
     * check this device have a account.
     */
    public static boolean hasAccount() {

        String userId = getUserID();

        // A device counts as having an account exactly when a non-empty user id is stored.
        if (TextUtils.isEmpty(userId)) {
            return false;
        } else {
            return true;
        }

    }

    public static String getUserID() {

        sp = getSp();
        if (sp == null) {
            return "";
        }
        return sp.getString(UserID, "");
    }

    public static void saveUUId(String id) {
        getSp().edit().putString("uuid", id).apply();
    }

    public static String getUUID() {
        sp = getSp();
        if (sp == null) {
            return "";
        }
        return sp.getString("uuid", "");
    }

    public static String getPassword() {
        return getSp().getString(PASSWORD, "");
    }


    /**
     * judge if current user is assistant or not.
     *
     * @param id user id
     */
    public static boolean isAssistant(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        } else if (XmppConnection.SystemTag.equalsIgnoreCase(id)) return true;
        else return false;
    }


    private static List<PeopleEntity> mAssistants;


    public static List<PeopleEntity> getAssistant() {

        // Cache rule: a non-empty list is returned as is. An empty list causes a fresh read of the
        // "assistant" JSON on every call, and a missing key returns the empty list.
        if (mAssistants == null) {
            mAssistants = new ArrayList<>();
        }
        if (mAssistants.size() > 0) {
            return mAssistants;
        }

        String assistant = getSp().getString("assistant", null);
        Log.i(TAG, "assistant List is:" + assistant);
        if (assistant == null) return mAssistants;
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();

        List<PeopleEntity> asses = gson.fromJson(assistant, new TypeToken<List<PeopleEntity>>() {
        }.getType());
        mAssistants = asses;

        return mAssistants;
    }

    public static void saveIMToken(String token) {
        getSp().edit().putString(IM_TOKEN, token).apply();
    }

    public static void saveMyVcardList(String cardList) {
        getSp().edit().putString(MY_VCARD_LIST, cardList).apply();
    }


    public static String getMyVcardList() {
        return getSp().getString(MY_VCARD_LIST, "");
    }

    public static void saveToken(String token) {

        getSp().edit().putString(TOKEN, token).apply();
    }

    public static String getToken() {
        String defaultToken = "";
        // Any exception while reading, such as a non-string value stored under the key, is logged
        // and an empty token is returned.
        try {
            String token = getSp().getString(TOKEN, "");
            if (!TextUtils.isEmpty(token)) {
                Log.i(TAG, "token loaded");
                return token;
            }

        } catch (Exception e) {
            Log.i(TAG, "token with error:" + Log.getStackTraceString(e));
        }

        return defaultToken;
    }


    public static String getIMToken() {
        String token = getToken();
        // With no stored token the result is "Bearer " followed by nothing.
        return "Bearer " + token;

    }




    public static void saveUserHasPsd(boolean has) {
        getSp().edit().putBoolean(USER_HAS_PSD, has).apply();
    }

    public static void remove(String key) {
        getSp().edit().remove(key).apply();
    }

    /**
     * Only the main file is wiped; the last-user file and the in-memory filters, assistants and
     * font scale stay as they are.
     */
    public static void clear() {
        currentUserInfo = null;
        getSp().edit().clear().apply();
    }

    public static boolean contains(String key) {
        return getSp().contains(key);
    }

    public static Map<String, ?> getAll() {
        return getSp().getAll();
    }

    public static void saveUserInfo(UserInfo userInfo) {

        // A profile without a token takes the one already stored, so saving a profile from an API
        // response keeps the session token.
        if (TextUtils.isEmpty(userInfo.accessToken)) {
            userInfo.accessToken = getToken();
        }
        Gson gson = new Gson();
        // The id is written synchronously first so that getUserID() on the next line builds the
        // "_userInfo" key from the new user's id.
        getSp().edit().putString(UserID, "" + userInfo.getId()).commit();
        getSp().edit().putString(getUserID() + "_userInfo", gson.toJson(userInfo)).apply();
        saveUserID("" + userInfo.getId());
        // Also records the email in the last-user file for the next login screen.
        saveLastUserEmail(userInfo.getEmail());
        currentUserInfo = userInfo;
        // Listeners are notified before the ban check, so they see the new profile even when a
        // logout follows.
        Intent profile = new Intent(Constants.EVENT_PROFILE_INFO_CHANGED);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(profile);
        // A banstate of 1 logs the user out right after the profile is saved.
        if (currentUserInfo.banstate == 1) {
            App.getInstance().logout(App.getInstance(), 9);
        }
    }


    /**
     * Builds a fresh Account each call from getUserInfo(). With no stored profile its fields come
     * from an empty UserInfo.
     */
    public static Account getAccount() {
        UserInfo userInfo = getUserInfo();
        Account lfAccount = new Account();
        lfAccount.setId("" + userInfo.getId());
        lfAccount.userName = userInfo.getName();
        lfAccount.mobile = userInfo.getMobile();
        lfAccount.nickName = userInfo.getNickname();
        lfAccount.imToken = userInfo.getToken();
        return lfAccount;
    }

    public static UserInfo getUserInfo() {

        try {
            // The cache is used only when it has a non-empty id; otherwise the JSON is read again.
            if (currentUserInfo != null && !TextUtils.isEmpty(currentUserInfo.getId())) {
                return currentUserInfo;
            }
            String json = getSp().getString(getUserID() + "_userInfo", null);
            UserInfo userInfo;
            if (json != null) {
                Gson gson = new Gson();
                userInfo = gson.fromJson(json, UserInfo.class);
                currentUserInfo = userInfo;
            } else {
                // With no stored JSON an empty UserInfo is returned without being cached, so later
                // calls read preferences again.
                userInfo = new UserInfo();
            }
            return userInfo;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(TAG, "get userInfo has error:" + Log.getStackTraceString(e));
            return new UserInfo();
        }

    }


    public static void updateRegisterAccount(PeopleEntity entity) {
        // Entities are stored only while useMathPhone is true and only when a phone number can be
        // matched from their mobile.
        if (useMathPhone) {
            String entityNum = RegexValidateUtils.matchPhone(entity.mobile);
            if (!TextUtils.isEmpty(entityNum)) {
                registerAccount.put(entityNum, entity);
            }
        }
    }


    public static String getMyVcardId() {
        return getMyVcardId(null);
    }

    public static String getMyVcardId(String vcardId) {
        PeopleEntity vcard = getMyVcard(vcardId);
        return vcard == null ? null : vcard.subuser_id;
    }

    /**
     * Parses the stored vcard JSON array. With no id, the first entry whose cardType is "DEFAULT"
     * wins, falling back to the first entry. With an id, only an exact "id" match is returned,
     * otherwise null. Malformed JSON or an empty array also gives null.
     */
    public static PeopleEntity getMyVcard(String vcardId) {
        String vcardList = getMyVcardList();
        if (TextUtils.isEmpty(vcardList)) {
            Log.i(TAG, "i have not has any vcard created");
            return null;
        }

        try {
            JSONArray VCards = new JSONArray(vcardList);
            if (VCards.length() > 0) {
                if (TextUtils.isEmpty(vcardId)) {
                    for (int i = 0; i < VCards.length(); i++) {
                        JSONObject object = VCards.getJSONObject(i);
                        String cardType = object.optString("cardType");
                        if ("DEFAULT".equals(cardType)) {
                            return PeopleEntity.parseJsonFromVcard(object);
                        }
                    }
                    return PeopleEntity.parseJsonFromVcard(VCards.getJSONObject(0));
                } else {
                    for (int i = 0; i < VCards.length(); i++) {
                        JSONObject object = VCards.getJSONObject(i);
                        String id = object.optString("id");
                        if (vcardId.equals(id)) {
                            return PeopleEntity.parseJsonFromVcard(object);
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return null;
    }


    /**
     * numVal is the integer written to preferences under fontKey; the factor comments match
     * getFontScaleByType.
     */
    public enum ScaleType {
        SMALL(1),//small: 0.8 time
        STANDARD(2),//standard
        MEDIUM(3),// medium : 1.2 time
        LARGE(4),//large: 1.4 time
        HUGE(5);//huge : 1.6 time
        private int numVal;

        ScaleType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }

    }

    private static String fontKey = "fontScale";
    private static ScaleType fontScaleType = null;

    /**
     * Returns false without writing when the type equals the cached one. The cache is updated only
     * after the synchronous commit reports success, so a failed write leaves the old type in
     * effect.
     */
    public static boolean setFontScale(Context context, ScaleType fontScaleType) {
        if (fontScaleType == SPUtil.fontScaleType) {
            return false;
        }
        boolean saved = saveFontScale(context, fontScaleType);
        if (saved) {
            SPUtil.fontScaleType = fontScaleType;
            return true;
        } else {
            return false;
        }
    }

    private static float getFontScaleByType(ScaleType type) {
        // A null type and STANDARD, which falls through the default branch, both give a factor of
        // 1.
        if (type == null) {
            return 1;
        } else switch (type) {
            case HUGE:
                return 1.6f;
            case LARGE:
                return 1.4f;
            case MEDIUM:
                return 1.2f;
            case SMALL:
                return 0.8f;
            default:
                break;
        }
        return 1;
    }

    public static ScaleType getFontScaleType(Context context) {
        if (SPUtil.fontScaleType != null) {
            return SPUtil.fontScaleType;
        }
        // With nothing cached, the stored int is read with STANDARD as the default. Any value
        // outside 2 to 5 maps to SMALL; for example, a stored 7 gives SMALL and a factor of 0.8.
        // The result is not cached, so each call reads again until setFontScale succeeds.
        int scale = getSp().getInt(fontKey, ScaleType.STANDARD.getNumVal());
        ScaleType fontScaleTypeSP = ScaleType.SMALL;
        if (scale == ScaleType.STANDARD.getNumVal()) {
            fontScaleTypeSP = ScaleType.STANDARD;
        } else if (scale == ScaleType.MEDIUM.getNumVal()) {
            fontScaleTypeSP = ScaleType.MEDIUM;
        } else if (scale == ScaleType.LARGE.getNumVal()) {
            fontScaleTypeSP = ScaleType.LARGE;
        } else if (scale == ScaleType.HUGE.getNumVal()) {
            fontScaleTypeSP = ScaleType.HUGE;
        }
        return fontScaleTypeSP;
    }

    public static float getFontScale(Context context) {

        ScaleType scaleType = getFontScaleType(context);
        return getFontScaleByType(scaleType);
    }

    private static boolean saveFontScale(Context context, ScaleType type) {

        // Uses commit rather than apply so that setFontScale learns whether the write succeeded.
        return getSp().edit().putInt(fontKey, type.getNumVal()).commit();

    }
}
