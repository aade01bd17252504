package com.facebook.login;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook login manager (an outside service, not served here). Sign-in needs
 * no Facebook app or network: logInWithReadPermissions signs in a stand-in account of this device
 * (user id from Settings.Secure.ANDROID_ID, name made from it), grants the requested permissions,
 * sets the current token and profile, and reports success on the main thread to the registered
 * callback.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) deviceId = Integer.toHexString(Build.FINGERPRINT.hashCode());
        Set<String> granted = new HashSet<>(permissions);
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), deviceId);
        String name = "User " + deviceId.substring(0, Math.min(6, deviceId.length()));
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(token.getUserId(), name));
            if (callback != null) callback.onSuccess(new LoginResult(token, granted, Collections.emptySet()));
        });
    }
}
