/*
 * Main screen after sign-in: five fragments in a swipe-controlled pager, with a bottom TabLayout
 * showing icon-only tabs. On create it fetches the user profile, stores it, and then asks the user
 * to upload a photo or shows a random-match dialog. initView builds the tabs and starts the
 * location lookup, the version check and a random chat fetch. Other screens use the static
 * instance to set a tab's unread badge or switch tabs, and App.logout uses it to finish this
 * screen. Each page change tells every BaseFragment whether it is now hidden.
 */
package com.ixmevex.kiker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.bingoogolapple.badgeview.BGABadgeRelativeLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.ViewPagerSlide;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.chat.FragmentMessage;
import com.ixmevex.kiker.page.home.DiscoverFragment;
import com.ixmevex.kiker.page.home.SearchFragment;
import com.ixmevex.kiker.page.login.SignActivity;
import com.ixmevex.kiker.page.mine.FragmentMine;
import com.ixmevex.kiker.page.rank.RankFragment;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    private TabLayout bottomTabs;
    ViewPagerSlide viewPager;
    SparseArray<FragmentTabEntry> fragmentEntries;
    CommonManager commonManager = new CommonManager();

    public static MainActivity instance;

    @Override
    public void onBackPressed() {
        // As the task root, back sends the whole task to the background instead of finishing, so
        // the app resumes on this screen.
        if (isTaskRoot()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getUserProfile();
    }

    public void getUserProfile() {
        //查看用户信息
        ApiManager.getInstance().viewUserProfile(getActivity(),  SPUtil.getUserInfo().getId()+"",  data -> {
            if (data.success) {
                UserInfo userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
                SPUtil.saveUserInfo(userInfo);
                // The profile is read back from storage after saving, so the avatar check uses the
                // stored copy.
                UserInfo info = SPUtil.getUserInfo();
                // An empty icon URL, the value "1", or either of two fixed default image addresses
                // counts as no avatar. In that case SignActivity opens with DATA_KEY set to
                // "uploadPhoto"; any other avatar shows the random-match dialog instead.
                if (TextUtils.isEmpty(info.getIcon_url())||info.getIcon_url().equals("1")||"http://203.0.113.1/file/image/images@3x.png".equals(info.getIcon_url())||"http://203.0.113.2/file/image/images@3x.png".equals(info.getIcon_url())) {
                    //未设置头像 提示用户上传头像
                    Bundle mBundle = new Bundle();
                    mBundle.putString(Constants.DATA_KEY, "uploadPhoto");
                    lunchActivity(SignActivity.class, mBundle);
                } else {
                    //显示用户推荐弹窗
                    DialogManager.showRandomMatchDialog(MainActivity.this);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i(TAG, "main activity onNewIntent");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        bottomTabs = bind(R.id.bottom_tabs);
        viewPager = bind(R.id.viewPager);
        fragmentEntries = new SparseArray<>();
        // Keys 0 to 4 are tab positions. The adapter and every loop here call get(i) for i below
        // size(), so keys must stay contiguous from 0.
        fragmentEntries.put(0, new FragmentTabEntry(R.drawable.selector_contacts, getResources().getString(R.string.home_page), new DiscoverFragment()));
        fragmentEntries.put(1, new FragmentTabEntry(R.drawable.selector_index, getResources().getString(R.string.home_page), new SearchFragment()));
        fragmentEntries.put(2, new FragmentTabEntry(R.drawable.selector_tools, getResources().getString(R.string.tools), new RankFragment()));
        fragmentEntries.put(3, new FragmentTabEntry(R.drawable.selector_chat, getResources().getString(R.string.chat), new FragmentMessage()));
        fragmentEntries.put(4, new FragmentTabEntry(R.drawable.selector_me, getResources().getString(R.string.me), new FragmentMine()));

        // Tabs are created from the adapter set in initViewPager, so the loop below that reads
        // getTabAt(i) has to run after it.
        bottomTabs.setupWithViewPager(viewPager);
        initViewPager();
        for (int i = 0; i < fragmentEntries.size(); i++) {
            TabLayout.Tab tab = bottomTabs.getTabAt(i);
            FragmentTabEntry entry = fragmentEntries.get(i);
            // Only the icon goes into each custom tab view; the entry's title is not shown.
            View customTab = getLayoutInflater().inflate(R.layout.activity_main_bottom_tab_item, null, false);
            ((ImageView) customTab.findViewById(R.id.tab_icon)).setImageResource(entry.icon);
            tab.setCustomView(customTab);
        }

        commonManager.getCurrentLocation(this, new CommonManager.LocationResultCallback() {
            @Override
            public void result(Map<String, Object> locationAddress) {
                if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
                }
            }
        });

        commonManager.checkNewVersion(new CommonManager.OnNewVersionCheckedListener() {
            @Override
            public void update(boolean required, String version, String content) {
                // The check result can arrive after the activity is closing, so the dialog is
                // shown only while it is still alive.
                if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
                    DialogManager.showUpgradeDialog(MainActivity.this.getActivity(), required, version, content);
                }
            }
        });
        //获取随机动态列表
        commonManager.fetchSomeRandomChat();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Finds the tab whose fragment equals the given one and updates its badge. A count of 0 or
     * less hides the badge, 7 shows "7" and 150 shows "99+". A fragment that is not one of the
     * tabs changes nothing.
     */
    public void updateBadge(BaseFragment fragment, int count) {
        for (int i = 0; i < fragmentEntries.size(); i++) {
            BaseFragment baseFragment = fragmentEntries.get(i).fragment;
            if (!fragment.equals(baseFragment)) {
                continue;
            }
            View view = bottomTabs.getTabAt(i).getCustomView();
            BGABadgeRelativeLayout badgeLayout = view.findViewById(R.id.tab_badge);
            if (count <= 0) {
                badgeLayout.hiddenBadge();
                badgeLayout.requestLayout();
            } else {
                if (count > 99) {
                    badgeLayout.showTextBadge("99+");
                } else {
                    badgeLayout.showTextBadge(count + "");
                }
                badgeLayout.requestLayout();
            }
            break;
        }
    }

    private void initViewPager() {
        // A limit of 5 with five pages keeps every fragment's view alive while the user switches
        // tabs.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(0);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragmentEntries.get(position).fragment;
            }

            @Override
            public int getCount() {
                return fragmentEntries.size();
            }

            @Nullable
            @Override
            public Parcelable saveState() {
                return super.saveState();
            }

            @Override
            public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {
                super.restoreState(state, loader);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Logger.i("MainActivity","onPageSelected(int position)"+position);
                // Every fragment index below the pager's child count is notified; only the
                // selected position gets onHidden(false), and the others get true.
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    Fragment fragment = getFragment(i);
                    if (fragment != null && fragment instanceof BaseFragment) {
                        ((BaseFragment) fragment).onHidden(i != position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private BaseFragment getFragment(int position) {
        BaseFragment fragment = fragmentEntries.get(position).fragment;
        if (fragment != null) {
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * Selects the first tab whose fragment class name matches the given class, in both the
     * TabLayout and the pager; if none match, nothing changes.
     */
    public void setSelectedTab(Class<?> clazz) {
        for (int i = 0; i < fragmentEntries.size(); i++) {
            BaseFragment fragment = getFragment(i);
            if (fragment.getClass().getName() == clazz.getName()) {
                bottomTabs.selectTab(bottomTabs.getTabAt(i));
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }

    /**
     * One bottom tab: icon drawable id, title text and the fragment shown on that page.
     */
    private static final class FragmentTabEntry {
        public int icon;
        public String title;
        public BaseFragment fragment;

        public FragmentTabEntry(int icon, String title, BaseFragment fragment) {
            this.icon = icon;
            this.title = title;
            this.fragment = fragment;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so App.logout and other callers skip a destroyed activity.
        instance = null;
    }

}
