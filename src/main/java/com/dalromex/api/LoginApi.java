package com.dalromex.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.common.Constants;

/**
 * IM sign-in state. The account is kept in the prefs "user_account_info" (Account.delete clears
 * them) so that MessagingApi.init can restore it on the next start.
 */
public class LoginApi {
    /** Extra EXTRA_STATUS: 1 connecting, 2 connected, 8 failed. */
    public static final String EVENT_LOGIN_STATUS_CHANGED = "com.dalromex.api.loginStatusChanged";
    public static final String EXTRA_STATUS = "status";

    public static Account currentAccount;
    public static boolean isConnecting;

    /** Stores the account and connects to the IM service in the background. */
    public static void login(Account account) {
        currentAccount = account;
        getPrefs().edit().putString("id", account.getId()).putString("password", account.password)
                .putString("mobile", account.mobile).putString("nickname", account.nickName)
                .putString("username", account.userName).putString("imtoken", account.imToken).commit();
        MessagingApi.applyServerInfo();
        isConnecting = !MessagingApi.isLogin();
        MessagingApi.factory.LoginXmpp(account);
    }

    /** Disconnects from the IM service and forgets the saved account. */
    public static void logout() {
        isConnecting = false;
        if (MessagingApi.factory != null) {
            MessagingApi.factory.disconnect();
        }
        if (currentAccount != null) {
            currentAccount.delete();
        } else {
            getPrefs().edit().clear().commit();
        }
    }

    public static void sendLoginStatusBroadcast(int status) {
        if (MessagingApi.mContext != null) {
            LocalBroadcastManager.getInstance(MessagingApi.mContext).sendBroadcast(new Intent(EVENT_LOGIN_STATUS_CHANGED).putExtra(EXTRA_STATUS, status));
        }
    }

    /** The account saved by the last login, or null. */
    static Account restoreAccount() {
        SharedPreferences prefs = getPrefs();
        String id = prefs.getString("id", null);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        Account account = new Account();
        account.setId(id);
        account.password = prefs.getString("password", null);
        account.mobile = prefs.getString("mobile", null);
        account.nickName = prefs.getString("nickname", null);
        account.userName = prefs.getString("username", null);
        account.imToken = prefs.getString("imtoken", null);
        return account;
    }

    private static SharedPreferences getPrefs() {
        return MessagingApi.mContext.getApplicationContext().getSharedPreferences(Constants.USER_PREF_NAME, Context.MODE_PRIVATE);
    }
}
