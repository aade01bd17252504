/*
 * Shows a UserInfo inside ProfileCommonLayout as a profile preview. newInstance stores the user in
 * the arguments. initView binds the layout and draws either that argument or a newer value left by
 * refreshInfo; after that, refreshInfo redraws the layout directly.
 */
package com.ixmevex.kiker.page.mine;

import android.os.Bundle;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.ProfileCommonLayout;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;

public class PreviewProfileFragment extends BaseFragment {

    private ProfileCommonLayout profileCommonLayout;
    private UserInfo userInfo;

    public static PreviewProfileFragment newInstance(UserInfo userInfo) {
        Bundle args = new Bundle();
        args.putSerializable(Constants.DATA_KEY, userInfo);
        PreviewProfileFragment fragment = new PreviewProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.edit_preview_profile;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        profileCommonLayout = bind(R.id.detail_profile_container);
        // Arguments are expected to come from newInstance. Without them getArguments() returns
        // null. Info that refreshInfo stored before this ran is newer and is kept.
        if (userInfo == null) {
            userInfo = (UserInfo)getArguments().getSerializable(Constants.DATA_KEY);
        }
        profileCommonLayout.refreshUserInfo(userInfo);
    }

    /**
     * Before initView binds the layout, the info is only stored for initView to use. Afterwards it
     * goes straight to the layout, and the userInfo field keeps its earlier value.
     */
    public void refreshInfo(UserInfo userInfo){
        if(profileCommonLayout == null){
            this.userInfo = userInfo;
        }else{
            profileCommonLayout.refreshUserInfo(userInfo);
        }
    }
}
