/*
 * Shows the email and photo verification state from the cached UserInfo. Tapping a row opens that
 * verification page in a new CommonActivity, but only while the step can still be started. The
 * profile is read once in initView, and both click handlers use that same snapshot.
 */
package com.ixmevex.kiker.page.mine;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.utils.SPUtil;

public class VerifySettingFragment extends BaseFragment {

    @Override
    public int getRootLayoutId() {
        return R.layout.verify_setting;
    }

    TopBar topBar;

    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                // The back button closes the whole host activity.
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });


        SettingItemView emailItemView = bind(R.id.verify_item_email);
        UserInfo currentUser = SPUtil.getUserInfo();

        SettingItemView photoItemView = bind(R.id.verify_item_photo);

        // Any value other than 1 shows "Not Verified"; the entry arrow is hidden only once
        // verified.
        if (currentUser.iscertifyemail == 1) {
            emailItemView.setContentWithColor("Verified", Color.GREEN);
            emailItemView.setHideEnter(true);
        } else {
            emailItemView.setContentWithColor("Not Verified", Color.LTGRAY);
        }

        //0:未验证，1：待审核  2：已审核  3=审核失败
        if (currentUser.iscertify == 0) {
            photoItemView.setContentWithColor("Not Verified", Color.LTGRAY);
        }

        if (currentUser.iscertify == 1) {
            photoItemView.setContentWithColor("Pending approval", Color.BLUE);
            // Pending and verified hide the arrow because tapping those states opens nothing.
            photoItemView.setHideEnter(true);

        }

        if (currentUser.iscertify == 2) {
            photoItemView.setContentWithColor("Verified", Color.GREEN);
            photoItemView.setHideEnter(true);
        }

        if (currentUser.iscertify == 3) {
            photoItemView.setContentWithColor("Verification failed", Color.RED);
        }


        // The email row is hidden entirely when the cached profile has no email.
        if(  TextUtils.isEmpty(currentUser.getEmail())  ){
            emailItemView.setVisibility(View.GONE);
        }



        bind(R.id.verify_item_email).setOnClickListener((View view) -> {
            // Only 0 opens the email page, so a value such as 2 shows "Not Verified" yet does
            // nothing when tapped.
            if (currentUser.iscertifyemail == 0) {
                Bundle bundle = new Bundle();
                // The page constant goes under DATA_KEY for CommonActivity to read.
                bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_VERIFY_EMAIL);
                lunchActivity(CommonActivity.class, bundle);
            }
        });
        bind(R.id.verify_item_photo).setOnClickListener((View view) -> {
            // Opens the photo page only when never submitted (0) or failed (3), allowing a retry;
            // pending and approved do nothing.
            if (currentUser.iscertify == 0 || currentUser.iscertify == 3) {
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_VERIFY_PHOTO);
                lunchActivity(CommonActivity.class, bundle);
            }

        });

    }
}
