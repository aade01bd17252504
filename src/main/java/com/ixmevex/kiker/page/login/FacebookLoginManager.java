/*
 * Wraps Facebook login in a lazily created singleton. The constructor sets the app id, initializes
 * the SDK and logs the app's signing hash keys. Callers call initFaceBook first to create the
 * CallbackManager and register the login callback, then faceBookLogin to start login. The activity
 * result must be forwarded through setOnActivityResult so the SDK can deliver it. On success a
 * Graph "me" request reads the email, and the listener receives this package's LoginResult, built
 * from the token and permission sets plus the current profile name.
 */
package com.ixmevex.kiker.page.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.utils.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONObject;

public class FacebookLoginManager {
    ProfileTracker profileTracker;

    public void destroy() {
        // Requires initFaceBook to have run, because it creates profileTracker.
        profileTracker.stopTracking();
    }

    private FacebookLoginManager() {
        // SDK setup errors are printed and swallowed, so the singleton is still constructed.
        try {
            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
            FacebookSdk.sdkInitialize(App.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        printHashKey(App.getInstance());
    }

    /**
     * 打印当前应用程序包的密钥
     */
    public static void printHashKey(Context context) {
        // For each signing certificate, computes a digest with the standard "SHA" algorithm
        // (SHA-1) and logs it as Base64; any failure is only logged.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("facebook", "printHashKey() Hash Key: " + new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("facebook", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("facebook", "printHashKey()", e);
        }
    }

    private static FacebookLoginManager sInstance = null;

    public static FacebookLoginManager getInstance() {
        // Checks for null outside and inside the lock so that only the first caller constructs the
        // instance.
        if (sInstance == null) {
            synchronized (FacebookLoginManager.class) {
                if (sInstance == null) {
                    sInstance = new FacebookLoginManager();
                }
            }
        }
        return sInstance;
    }

    public void faceBookLogin(Context activity) {
        // The Context must be an Activity or the cast throws; login asks for the public_profile
        // and email read permissions.
        LoginManager.getInstance().logInWithReadPermissions((Activity) activity, Arrays.asList("public_profile", "email"));
    }

    public interface OnLoginSuccessListener {
        /**
         * Takes this package's LoginResult; the SDK callback below names the SDK type in full to
         * keep the two apart.
         */
        void onSuccess(LoginResult loginResult);

        void onCancel();

        void onError(FacebookException error);
    }

    private CallbackManager mFaceBookCallBack;

    public void initFaceBook(Context context, OnLoginSuccessListener listener) {
        // Each call creates a new CallbackManager and registers it with the shared LoginManager,
        // so results reach the latest registration.
        mFaceBookCallBack = CallbackManager.Factory.create();
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile,
                                                   Profile currentProfile) {
            }
        };
        if (mFaceBookCallBack != null) {
            LoginManager.getInstance().registerCallback(mFaceBookCallBack,
                    new FacebookCallback<com.facebook.login.LoginResult>() {
                        @Override
                        public void onSuccess(final com.facebook.login.LoginResult loginResult) {
                            // Profile tracking starts only after a successful login.
                            profileTracker.startTracking();
                            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            Logger.v("facebook", response.toString());
                                            // A failed request (e.g. no network) gives no object.
                                            if (object == null) {
                                                if (listener != null) {
                                                    listener.onError(new FacebookException(response.toString()));
                                                }
                                                return;
                                            }
                                            Logger.v("facebook object", object.toString());
                                            // optString yields an empty string when the email
                                            // field is absent, for example when the email
                                            // permission was denied.
                                            String email = object.optString("email");
                                            String userName = null;
                                            // The name comes from the current Profile and stays
                                            // null if no profile is loaded yet.
                                            if (Profile.getCurrentProfile() != null) {
                                                userName = Profile.getCurrentProfile().getName();
                                            }
                                            String birthday = null;
                                            Logger.i("facebook", "get userName:" + userName + ";email:" + email + ";birthday=" + birthday);

                                            if (loginResult != null && listener != null) {
                                                // The result is built only when a listener exists;
                                                // it copies the token and the recently granted and
                                                // denied permissions from the SDK result.
                                                LoginResult result = new LoginResult(loginResult.getAccessToken(),
                                                        loginResult.getRecentlyGrantedPermissions(), loginResult.getRecentlyDeniedPermissions());

                                                result.birthday = birthday;
                                                result.userName = userName;
                                                listener.onSuccess(result);
                                            }
                                        }
                                    });
                            // Runs off the caller's thread; the listener is notified later from
                            // onCompleted.
                            request.executeAsync();
                        }


                        @Override
                        public void onCancel() {
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }

                        @Override
                        public void onError(FacebookException error) {
                            if (listener != null) {
                                listener.onError(error);
                            }
                        }
                    });
        }
    }

    public void setOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Before initFaceBook runs there is no callback manager, so results are ignored.
        if (mFaceBookCallBack != null) {
            mFaceBookCallBack.onActivityResult(requestCode,
                    resultCode, data);
        }
    }
}
