/*
 * Picks one of three flows from the launching intent's extras and runs it. The email form calls
 * the login API directly. The sign-up and avatar steps run as fragments swapped into one
 * container, and those fragments read and write this activity's public fields. The last step calls
 * register, which either sends the registration with every collected value, or uploads the picked
 * photo, stores it as a user photo and updates the cached user before logging in. Back goes to the
 * current step fragment when there is one, so each step decides whether to go back a step or
 * leave.
 */
package com.ixmevex.kiker.page.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.utils.RegexValidateUtils;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONObject;

import java.io.File;

/**
 * Hosts three modes: the email sign-in form (no extras), the sign-up steps (extra "sign_up", with
 * the Facebook profile values when signing up through Facebook) and the forced avatar upload
 * (DATA_KEY "uploadPhoto"). Each ends in CommonManager.login, which opens MainActivity.
 * The sign-up steps share the values collected so far through the public fields.
 */
public class SignActivity extends BaseActivity {
    /**
     * Value of Constants.DATA_KEY that selects avatar-upload mode; it is compared with equals
     * against whatever object the extra holds, so a missing extra or a non-String value leaves the
     * mode off.
     */
    public static final String UPLOAD_PHOTO = "uploadPhoto";

    /**
     * Sign-up values gathered across the steps and sent together by register; any of them may
     * still be null when it runs.
     */
    public String nickname;
    public String age;
    public String birthday;
    public String gender;
    public String seekGender;
    public String email;
    public String password;
    public String platform;
    public String uid;
    /**
     * Local path of the chosen photo; null or empty makes register pass no avatar file.
     */
    public String imgLocalPath;

    /**
     * Set on each initView from the extras; register reads it to choose upload over registration.
     */
    private boolean uploadPhotoMode;
    /**
     * The step currently shown, so Back can be forwarded to it; it stays null in sign-in form
     * mode, where Back falls through to the default.
     */
    private SignBaseFragment signFragment;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_sign;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // A launch without extras means the sign-in form; the empty Bundle lets the lookups below
        // return defaults instead of failing on null.
        if (extras == null) extras = new Bundle();
        uploadPhotoMode = UPLOAD_PHOTO.equals(extras.get(Constants.DATA_KEY));
        // After a recreation the fragment manager has already restored the last step, so it is
        // picked up here rather than replaced, which keeps the user on the step they reached.
        if (savedInstanceState != null) {
            signFragment = (SignBaseFragment) getSupportFragmentManager().findFragmentById(R.id.sign_container);
        }
        if (uploadPhotoMode) {
            // Only a fresh start loads the first step; with a restored fragment this is skipped.
            if (signFragment == null) loadSigninFragment(new UploadPhotoFragment());
        } else if (extras.getBoolean("sign_up")) {
            // Facebook sign-up passes its profile values; a plain sign-up passes none.
            nickname = extras.getString("userName");
            birthday = extras.getString("birthday");
            email = extras.getString("email");
            platform = extras.getString("platform");
            uid = extras.getString("uid");
            if (signFragment == null) loadSigninFragment(new SignupBeginFragment());
        } else {
            initSignInForm();
        }
    }

    /**
     * Shows fragment as the current step; Back is forwarded to it.
     */
    public void loadSigninFragment(SignBaseFragment fragment) {
        // Recorded before the commit so Back reaches the new step even while the transaction is
        // pending.
        signFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.sign_container, fragment, fragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        if (signFragment != null) {
            signFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------- sign in

    private void initSignInForm() {
        bind(R.id.sign_in_form).setVisibility(View.VISIBLE);
        EditText etEmail = bind(R.id.sign_in_email);
        EditText etPassword = bind(R.id.sign_in_password);
        View btn = bind(R.id.sign_in_btn);
        // The last successful sign-in's email and password are prefilled, which also enables the
        // button at once through the check below.
        String lastEmail = SPUtil.getsLastUserEmail();
        if (!TextUtils.isEmpty(lastEmail)) {
            etEmail.setText(lastEmail);
            etPassword.setText(SPUtil.getsLastPwd(lastEmail));
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the previous error; the button only needs both fields non-empty,
                // and the email format is checked on click.
                bind(R.id.sign_in_error).setVisibility(View.GONE);
                btn.setEnabled(etEmail.length() > 0 && etPassword.length() > 0);
            }
        };
        etEmail.addTextChangedListener(watcher);
        etPassword.addTextChangedListener(watcher);
        // Run once directly because the prefill setText calls happened before the watcher was
        // attached.
        btn.setEnabled(etEmail.length() > 0 && etPassword.length() > 0);
        // The email is trimmed, but the password is sent exactly as typed, spaces included.
        btn.setOnClickListener(v -> signIn(etEmail.getText().toString().trim(), etPassword.getText().toString()));
        bind(R.id.sign_in_forgot).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString(Constants.DATA_KEY, "forgetPassword");
            lunchActivity(ChangePasswordActivity.class, bundle);
        });
    }

    private void signIn(String mail, String pwd) {
        // The format check runs before the progress dialog, so an invalid address never reaches
        // the server.
        if (!RegexValidateUtils.checkEmail(mail)) {
            showSignInError("Please input a valid email");
            return;
        }
        showIosDialog();
        ApiManager.getInstance().login(this, mail, pwd, data -> {
            closeIosDialog();
            // Success needs both the flag and a payload; the payload's JSON text is parsed into
            // UserInfo.
            if (data.success && data.data != null) {
                SPUtil.saveLastUserEmail(mail);
                SPUtil.saveLastPwd(mail, pwd);
                SPUtil.saveLoginModel(SPUtil.LOGIN_BY_PSD);
                new CommonManager().login(this, new Gson().fromJson(data.data.toString(), UserInfo.class));
            } else {
                // The server's message is preferred; the fixed text is used only when it is empty.
                showSignInError(TextUtils.isEmpty(data.msg) ? "Sign in failed, please try again" : data.msg);
            }
        });
    }

    private void showSignInError(String msg) {
        TextView error = bind(R.id.sign_in_error);
        error.setText(msg);
        error.setVisibility(View.VISIBLE);
        showToast(msg);
    }

    // ---------------------------------------------------------------- sign up / avatar upload

    /**
     * Called by UploadPhotoFragment's Done. Registers with the collected values and the picked
     * photo, or in "uploadPhoto" mode uploads the photo as the avatar. The listener gets the final
     * result; on success the user is logged in.
     */
    public void register(ApiManager.RequestCallbackListenser listener) {
        File avatar = TextUtils.isEmpty(imgLocalPath) ? null : new File(imgLocalPath);
        if (uploadPhotoMode) {
            uploadAvatar(avatar, listener);
            return;
        }
        ApiManager.getInstance().register(this, email, password, nickname, birthday, age, genderCode(gender),
                seekGender, platform, uid, avatar, data -> {
                    // The caller's listener hears the result first, before the login below or the
                    // failure toast.
                    listener.callback(data);
                    if (data.success && data.data != null) {
                        // Credentials are saved only when both are non-empty, so a sign-up lacking
                        // either leaves the saved sign-in untouched.
                        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                            SPUtil.saveLastUserEmail(email);
                            SPUtil.saveLastPwd(email, password);
                            SPUtil.saveLoginModel(SPUtil.LOGIN_BY_PSD);
                        }
                        new CommonManager().login(this, new Gson().fromJson(data.data.toString(), UserInfo.class));
                    } else {
                        showToast(TextUtils.isEmpty(data.msg) ? "Sign up failed, please try again" : data.msg);
                    }
                });
    }

    /**
     * The first code of a gender value such as "1" or "1,3"; 0 when none was chosen.
     */
    private static int genderCode(String value) {
        try {
            // Example: "1,3" gives "1" and so 1; a null value throws in split and an empty or
            // non-numeric first part throws in parseInt, and both are caught and become 0.
            return Integer.parseInt(value.split(",")[0].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void uploadAvatar(File avatar, ApiManager.RequestCallbackListenser listener) {
        // With no photo, a locally built response carrying the message goes to the listener, so
        // the caller still gets its callback.
        if (avatar == null) {
            ResponseData none = new ResponseData();
            none.msg = "Please choose a photo";
            showToast(none.msg);
            listener.callback(none);
            return;
        }
        // Two requests in sequence: upload the file, then store the returned location as a user
        // photo; a failure at either stage goes to failUpload.
        ApiManager.getInstance().uploadImage(this, "upload/aff", avatar, "0", new ApiManager.RequestUploadCallbackListenser() {
            @Override
            public void onProgress(String path, long total, long done, boolean finished) {
            }

            @Override
            public void callback(ResponseData data) {
                if (!data.success || !(data.data instanceof JSONObject)) {
                    failUpload(data, listener);
                    return;
                }
                // optString yields empty text when the reply has no "location".
                String location = ((JSONObject) data.data).optString("location");
                ApiManager.getInstance().editUserMorePhotos(SignActivity.this, location, saved -> {
                    if (!saved.success) {
                        failUpload(saved, listener);
                        return;
                    }
                    // The cached user gets the new icon before the login uses it, so the logged-in
                    // state shows the uploaded avatar.
                    UserInfo userInfo = SPUtil.getUserInfo();
                    userInfo.setIcon_url(location);
                    listener.callback(saved);
                    new CommonManager().login(SignActivity.this, userInfo);
                });
            }
        });
    }

    private void failUpload(ResponseData data, ApiManager.RequestCallbackListenser listener) {
        // Shared by both upload stages: the listener is called first, then the server message or a
        // fallback text is toasted.
        listener.callback(data);
        showToast(TextUtils.isEmpty(data.msg) ? "Upload avatar occurs error, please try again later." : data.msg);
    }
}
