/*
 * Builds the settings screen from the locally stored UserInfo and wires each row to its
 * destination. Most rows open CommonActivity with an int page code under Constants.DATA_KEY, while
 * the terms and privacy rows open H5Activity with a URL. Delete account and the logout dialog both
 * end in logout(), which hands off to App. The email and account-status rows are filled once, when
 * initView runs, and the version row shows the installed versionName.
 */
package com.ixmevex.kiker.page.setting;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.H5Activity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.login.ChangePasswordActivity;
import com.ixmevex.kiker.utils.SPUtil;

public class SettingActivity extends BaseActivity {

    TopBar topBar;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {

            @Override
            public void onRightBtnClick(View v) {

            }

            @Override
            public void onLeftBtnClick(View v) {
                finish();
            }
        });

        SettingItemView itemView = bind(R.id.setting_item_email);
        // The user info is read once here, so the email and status rows are not refreshed if it
        // changes while this screen stays open.
        UserInfo userInfo = SPUtil.getUserInfo();
        // With no email on record, both the email row and the change-password row are hidden; for
        // example, an empty email hides both rows, and a non-empty one is shown as the email row's
        // content.
        if (TextUtils.isEmpty(userInfo.getEmail())) {
            itemView.setVisibility(View.GONE);
            bind(R.id.setting_item_forget_passwd).setVisibility(View.GONE);
        } else {
            itemView.setContent(userInfo.getEmail());
        }
        // The email row opens the verification status page (email and photo).
        itemView.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_VERIFY_SETTINGS);
            lunchActivity(CommonActivity.class, bundle);
        });

        // The block list opens its own activity with no extras.
        bind(R.id.setting_item_blacklist).setOnClickListener(v -> lunchActivity(BlockListActivity.class));

        SettingItemView activeStatusView = bind(R.id.setting_item_account_status);
        // Only hiddenstate 1 shows Inactive; every other value, including 0, shows Active.
        if (userInfo.hiddenstate == 1) {
            activeStatusView.setContent("Inactive");
        } else {
            activeStatusView.setContent("Active");
        }
        bind(R.id.setting_item_account_status).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_ACCOUNT_STATUS_INFO);
            lunchActivity(CommonActivity.class, bundle);
        });

        bind(R.id.setting_item_contact_us).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_CONTACT_US);
            lunchActivity(CommonActivity.class, bundle);
        });

        // Unlike the CommonActivity rows, this row puts a string rather than an int under
        // DATA_KEY.
        bind(R.id.setting_item_forget_passwd).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString(Constants.DATA_KEY, "changePassword");
            lunchActivity(ChangePasswordActivity.class, bundle);
        });

        bind(R.id.setting_item_terms).setOnClickListener(v -> H5Activity.goActivity(this,
                "Terms of service",
                Constants.TERMS_URL,
                null));

        bind(R.id.setting_item_rate_us).setOnClickListener(v -> DialogManager.rateNow(getActivity()));

        bind(R.id.setting_item_privacy).setOnClickListener(v -> H5Activity.goActivity(this, "Privacy Polity", Constants.PRIVACY_URL, null));
        // Tapping the row calls the delete API directly. The callback first calls closeIosDialog,
        // then logs out on success or shows response.msg as a toast otherwise.
        bind(R.id.setting_item_delete_account).setOnClickListener(v -> ApiManager.getInstance().deleteAccount(getActivity(), response -> {
            closeIosDialog();
            if (response.success) {
                logout();
            } else {
                showToast(response.msg);
            }
        }));
        // Only the OK button has a listener; the cancel listener is null, so cancelling never
        // reaches logout().
        bind(R.id.logout).setOnClickListener(v -> DialogManager.showOKCancelDialog(getActivity(), "Leaving so soon?", "We will miss you. hope to see you again.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                logout();
            }
        }, null));

        SettingItemView versionView = bind(R.id.setting_item_check_version);
        versionView.setOnClickListener(v -> {
            // Only builds configured with this Bugly key look for updates
            if (Constants.BUGLY_KEY.equals("YOUR_BUGLY_APP_ID")) {
                CommonManager manager = new CommonManager();
                manager.checkNewVersion(new CommonManager.OnNewVersionCheckedListener() {
                    @Override
                    public void update(boolean isForce, String versionName, String publishLog) {

                        // The upgrade dialog is shown only while the activity is neither finishing
                        // nor destroyed, because a dialog needs a live window to attach to.
                        if (!isFinishing() && !isDestroyed()) {
                            DialogManager.showUpgradeDialog(getActivity(), isForce, versionName, publishLog);
                        }
                    }
                });
            } else {
                showToast("Already the newest version");
            }
        });
        // The row shows "V" plus the installed versionName; for example, versionName 1.2.0 gives
        // V1.2.0. If the package lookup throws, the stack trace is printed and the row keeps
        // whatever content it already had.
        try {
            versionView.setContent("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the delete-account callback and the logout dialog, so both paths leave the account
     * the same way through App.logout.
     */
    final void logout() {
        App.getInstance().logout(this, 0);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_setting;
    }

}
