/*
 * Landing screen for signed-out users, and the screen App.logout lands on with a logout code. Each
 * new intent, whether it arrives in onCreate or onNewIntent, goes through checkLogStatus. A
 * missing code resumes a saved session, codes 3, 9 and 5 explain a forced logout in a dialog, and
 * 12 opens SignActivity. The buttons lead to sign in or sign up, other login options, Facebook
 * login, and the terms and privacy pages. Facebook results come back through onActivityResult, and
 * the Facebook manager is destroyed with the activity.
 */
package com.ixmevex.kiker;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookException;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.login.FacebookLoginManager;
import com.ixmevex.kiker.page.login.LoginResult;
import com.ixmevex.kiker.page.login.SignActivity;
import com.ixmevex.kiker.utils.SPUtil;

public class GuideActivity extends BaseActivity {

    public static GuideActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setStatusTextColor(false,this);//设置状态栏文字颜色
        ImmersionBar.with(this).init();
        checkLogStatus(getIntent());
        // Set after checkLogStatus and cleared in onDestroy, so it is null whenever no
        // GuideActivity is alive.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FacebookLoginManager.getInstance().destroy();
        instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkLogStatus(intent);
    }

    //处理 重复登录 和 token失效 页面
    void checkLogStatus(Intent intent) {
        // -1 is the default when the intent has no DATA_KEY extra, as on a normal launch. Codes
        // not listed, for example 7, leave errInfo empty and change nothing on screen.
        int logStatusCode = intent.getIntExtra(Constants.DATA_KEY, -1);
        String errInfo = "";
        switch (logStatusCode) {
            case -1://no logout: a saved session goes on signed in
                // Signs in automatically only when both a saved account and a non-empty token
                // exist; App.logout saves an empty token, so a logged-out user stays here.
                if (SPUtil.hasAccount() && !TextUtils.isEmpty(SPUtil.getToken())) {
                    new CommonManager().login(this, SPUtil.getUserInfo());
                }
                return;
            case 3://your account login/or registered on other place
                errInfo = " Because your account is logged on other device";
                break;
            case 9:
                errInfo = " Because your account is blocked";
                break;
            case 5:
                errInfo = " Because your account occurs error";
                break;
            case 12:
                lunchActivity(SignActivity.class);
                return;
        }
        // Only codes 3, 9 and 5 reach a dialog; for example code 3 gives the detail text followed
        // by " Because your account is logged on other device".
        if (!TextUtils.isEmpty(errInfo)) showLogoutDialog(errInfo);
    }

    private void showLogoutDialog(String errInfo) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.force_logout_info))
                .setMessage(getString(R.string.force_logout_detail) + errInfo)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), null).create().show();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.sign_guide_main;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // 登录或注册
        bind(R.id.sign_in).setOnClickListener(view ->
                 lunchActivity(SignActivity.class));

        bind(R.id.other_sign).setOnClickListener(view -> DialogManager.showOtherLoginDialog(getActivity()));
        // On Facebook success a loading dialog is shown and the Facebook user id is sent to the
        // server. An empty nickname in the returned profile marks a new account, so the Facebook
        // name, birthday, email and avatar go to SignActivity in sign-up mode. Otherwise the
        // returned profile logs in directly. Cancel and error leave the screen unchanged.
        FacebookLoginManager.getInstance().initFaceBook(this, new FacebookLoginManager.OnLoginSuccessListener() {
            @Override
            public void onSuccess(LoginResult result) {
                GuideActivity.this.showIosDialog();
                ApiManager.getInstance().registOrLoginByOtherPlat(GuideActivity.this.getActivity(),"facebook", result.getAccessToken().getUserId(), data -> {
                    // Closed before the success check, so a failed server call also dismisses the
                    // loading dialog.
                    closeIosDialog();
                    if (data.success) {
                        UserInfo userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
                        if(TextUtils.isEmpty(userInfo.getNickname())){
                            Bundle bundle = new Bundle();
                            bundle.putString("userName", result.userName);
                            bundle.putString("birthday", result.birthday);
                            bundle.putString("email", result.email);
                            bundle.putString("headUrl", result.headUrl);
                            bundle.putString("platform", "facebook");
                            bundle.putString("uid",result.getAccessToken().getUserId());
                            bundle.putBoolean("sign_up", true);
                            GuideActivity.this.lunchActivity(SignActivity.class, bundle);
                        }else{
                            new CommonManager().login(GuideActivity.this, userInfo);
                        }
                    }
                });
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {

            }
        });
        bind(R.id.sign_up).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("sign_up", true);
            lunchActivity(SignActivity.class, bundle);
        });
        bind(R.id.click_terms).setOnClickListener(view -> {
            H5Activity.goActivity(this, "Terms of us", Constants.TERMS_URL, null);
        });
        bind(R.id.click_privacy).setOnClickListener(view -> {
            H5Activity.goActivity(this, "Privacy Polity", Constants.PRIVACY_URL, null);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the Facebook manager, which needs it to complete its
        // login flow and fire the listener above.
        FacebookLoginManager.getInstance().setOnActivityResult(requestCode, resultCode,data);
    }
}
