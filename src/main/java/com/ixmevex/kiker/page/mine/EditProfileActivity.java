/*
 * Runs the profile editor. initView wires the top bar, and initData builds the two tabs from the
 * cached UserInfo, links the edit fragment's refresh callback to the preview fragment, and then
 * requests the profile from the server. Saving goes through saveEdit, which sends the edit
 * fragment's UserInfo and writes it to SPUtil only when the server reports success. saveEdit runs
 * from the right top-bar button with a progress dialog, and again without a callback from
 * onDestroy.
 */
package com.ixmevex.kiker.page.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.TabFragmentAdapter;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.baseui.xtablayout.XTabLayout;
import com.ixmevex.kiker.entity.ChannelBean;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts an "Edit" tab showing EditProfileFragment and a "Preview" tab showing PreviewProfileFragment,
 * and refreshes them from the cache first and then from the server.
 */
public class EditProfileActivity extends BaseActivity {
    TabFragmentAdapter mainPagerAdapter;
    /**
     * Pages in tab order: index 0 is the edit fragment and index 1 the preview.
     */
    List<Fragment> frgamentCommons = new ArrayList<>();
    ViewPager viewPager;
    XTabLayout tablayout;
    EditProfileFragment editProfileFragment;
    PreviewProfileFragment previewProfileFragment;
    /**
     * Latest known profile. It starts as the cached copy and is replaced when the server reply
     * arrives.
     */
    UserInfo userInfo;

    @Override
    public int getRootLayoutId() {
        return R.layout.edit_profile;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void initView(Bundle savedInstanceState) {
        TopBar topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightBtnClick(View view) {
                // A null result means there is nothing to send, and the screen just closes. An
                // empty nickname blocks both saving and closing.
                UserInfo userInfo = editProfileFragment.getEditUserInfo();
                if (userInfo != null) {
                    if (TextUtils.isEmpty(userInfo.getNickname())) {
                        showToast("Please enter a valid nickname");
                        return;
                    }
                    showIosDialog();
                    saveEdit(data -> {
                        closeIosDialog();
                        if (data.success) {
                            // Finishing also reaches onDestroy, which calls saveEdit again.
                            finish();
                        } else {
                            showToast("Edit info failed");
                        }
                    });
                } else {
                    finish();
                }

            }

            @Override
            public void onLeftBtnClick(View view) {
                // Leaving without the right button still saves, through onDestroy.
                finish();
            }
        });

        viewPager = bind(R.id.profile_view_pager);
        tablayout = bind(R.id.profile_tablayout);

        initData();

    }

    private void initData() {
        List<ChannelBean> tabTypeBeans = new ArrayList<>();
        userInfo = SPUtil.getUserInfo();
        tabTypeBeans.add(new ChannelBean("1", "Edit"));

        editProfileFragment = new EditProfileFragment();
        frgamentCommons.add(editProfileFragment);
        tabTypeBeans.add(new ChannelBean("2", "Preview"));
        // The preview starts from the cached profile; later edits reach it through the callback
        // set below.
        previewProfileFragment = PreviewProfileFragment.newInstance(userInfo);
        frgamentCommons.add(previewProfileFragment);
        initTab(tabTypeBeans);
        editProfileFragment.setRefreshInfo((userInfo) -> {
            if (previewProfileFragment != null) {
                previewProfileFragment.refreshInfo(userInfo);
            }
        });
        refreshEdit(userInfo);
        // The server fetch follows the cached fill. The id is turned into a string by
        // concatenation.
        getUserProfile(userInfo.getId() + "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every exit, so the fragment's current info is sent once more with no callback. A
        // null info or an empty nickname sends nothing.
        saveEdit(null);
    }


    private void saveEdit(ApiManager.RequestCallbackListenser listenser) {
        UserInfo userInfo = editProfileFragment.getEditUserInfo();
        if (userInfo != null) {
            // An empty nickname returns without calling the listener, so a caller waiting on the
            // callback gets no reply.
            if(TextUtils.isEmpty(userInfo.getNickname())){
                return;
            }
            ApiManager.getInstance().editUserProfile(App.getInstance(), userInfo, (data) -> {
                if (listenser != null) {
                    listenser.callback(data);
                }
                if (data.success) {
                    // The cache is updated only after success, so a failed request leaves the
                    // stored profile unchanged.
                    SPUtil.saveUserInfo(userInfo);
                }

            });
        }

    }



    private void refreshEdit(UserInfo userInfo) {
        editProfileFragment.refreshInfo(userInfo);

    }


    public void getUserProfile(String userId) {
        ApiManager.getInstance().viewUserProfile(getActivity(), userId, (data) -> {
            if (data.success) {
                // The reply is parsed into UserInfo, cached, then re-read from SPUtil, so the
                // fragment gets the object SPUtil returns. Only the edit fragment is updated here.
                userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
                SPUtil.saveUserInfo(userInfo);
                userInfo = SPUtil.getUserInfo();
                if (editProfileFragment != null) {
                    editProfileFragment.updateUserInfo(userInfo);
                }

                refreshEdit(userInfo);

            }

        });

    }


    private void initTab(List<ChannelBean> tabTypeBeans) {
        // An offscreen limit equal to the tab count (2) keeps both pages alive while switching
        // tabs.
        viewPager.setOffscreenPageLimit(tabTypeBeans.size());
        viewPager.setCurrentItem(0);
        mainPagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), tabTypeBeans);

        // The fragment list is built in the same order as tabTypeBeans.
        mainPagerAdapter.setFragments((ArrayList<Fragment>) frgamentCommons);
        viewPager.setAdapter(mainPagerAdapter);
        tablayout.setTabMode(XTabLayout.MODE_FIXED);
        tablayout.setupWithViewPager(viewPager);
    }


}
