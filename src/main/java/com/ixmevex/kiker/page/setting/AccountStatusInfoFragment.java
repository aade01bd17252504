/*
 * Settings screen that shows whether the account is active and offers entries for pausing and
 * deleting it. The status label comes from the cached user info: hiddenstate 1 shows "Inactive"
 * and any other value shows "Active". The same check runs in initView and again in onResume, so
 * the label updates after returning from a page that changed the cache. Deleting the account needs
 * confirmation in a dialog; the server call and the logout follow only from the dialog's positive
 * button.
 */
package com.ixmevex.kiker.page.setting;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.utils.SPUtil;

public class AccountStatusInfoFragment extends BaseFragment {

    TopBar topBar ;


    @Override
    public void onResume() {
        super.onResume();
        // Read again on each resume because the pause flow writes hiddenstate into this cache
        // while this screen is in the background.
        UserInfo userInfo = SPUtil.getUserInfo();
        SettingItemView accountView = bind(R.id.setting_item_account_status);
        if (userInfo.hiddenstate == 1) {
            accountView.setContent("Inactive");
        } else {
            accountView.setContent("Active");
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });

        SettingItemView accountView = bind(R.id.setting_item_account_status);
        SettingItemView pauseView = bind(R.id.pause_account);
        pauseView.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            // The page id in DATA_KEY tells CommonActivity which page to host; this screen stays
            // in the back stack.
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_ACCOUNT_SETTING_STATUS);
            lunchActivity(CommonActivity.class, bundle);
        });

        UserInfo userInfo = SPUtil.getUserInfo();
        if (userInfo.hiddenstate == 1) {
            accountView.setContent("Inactive");
        } else {
            accountView.setContent("Active");
        }

        TextView deleteAccount = bind(R.id.delete_account);
        // setFlags replaces all of the paint's flags with the underline flag alone.
        deleteAccount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.showOKCancelDialog(getActivity(), "Are you sure you want to delete your account? ", "If you delete your account, you will permanently lose your profile, messages, " +
                        "photos and matches. This cannot be undone.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Runs only from the positive button; the null cancel listener means
                        // cancelling just closes the dialog.
                        ApiManager.getInstance().deleteAccount(getActivity(), response -> {
                            closeIosDialog();
                            if (response.success) {
                                // Logs out with code 0, unlike the 99 passed by the pause flows.
                                App.getInstance().logout(getActivity(),0);
                            } else {
                                // On failure the server's message is shown and the user stays on
                                // this screen.
                                showToast(response.msg);
                            }
                        });
                    }
                },null);

            }
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.account_setting_info;
    }
}
