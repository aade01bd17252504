package com.ixmevex.kiker.page.contacts;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixmevex.kiker.MainActivity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.TabFragmentAdapter;
import com.ixmevex.kiker.baseui.xtablayout.XTabLayout;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.entity.ChannelBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentContacts extends BaseFragment {

    private boolean darkFont = true;

    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;

    private boolean mIsTheTitleContainerVisible = true;

    @Override
    public int getRootLayoutId() {

        return R.layout.fragment_contacts;
    }

    TabFragmentAdapter mainPagerAdapter;

    ViewPager viewPager;
    XTabLayout tablayout;
    SmartRefreshLayout refreshLayout;

    private CommonManager.notifyTotalCountListener notifyTotalCountListener;

    private CommonManager.notifyViewNewLookListener notifyViewNewLookListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        viewPager = bind(R.id.contacts_view_pager);
        tablayout = bind(R.id.contacts_tablayout);
        refreshLayout = bind(R.id.contacts_refreshLayout);

        initData();
    }

    public void setNotifyViewNewLookListener(CommonManager.notifyViewNewLookListener notifyViewNewLookListener) {
        this.notifyViewNewLookListener = notifyViewNewLookListener;
    }

    /**
     * The index of each fragment matches its channel and tab position. The refresh listener relies
     * on this, since it looks up the fragment by the selected tab index.
     */
    List<Fragment> frgamentCommons = new ArrayList<Fragment>();

    private void initData() {
        List<ChannelBean> channelBeans = new ArrayList<>();

        channelBeans.add(new ChannelBean("1", "Who Liked Me"));
        // Passes the listener's current value, which is null unless setNotifyViewNewLookListener
        // was called earlier.
        frgamentCommons.add(new WhoLikeMeFragment().buildViewListener(notifyViewNewLookListener));

        channelBeans.add(new ChannelBean("2", "Who Viewed Me"));
        frgamentCommons.add(new WhoViewMeFragment().buildViewListener(notifyViewNewLookListener));


        channelBeans.add(new ChannelBean("3", "Who I Liked"));
        frgamentCommons.add(new WhoILikedFragment());

        initTab(channelBeans);

        commonManager.setFetchTotalCountListener(new CommonManager.fetchTotalCountListener() {
            @Override
            public void count(int count) {
                if (notifyTotalCountListener != null) {

                    notifyTotalCountListener.count(count);
                } else {
                    ((MainActivity) getActivity()).updateBadge(FragmentContacts.this, count);
                }
            }
        });

        // Each branch ends the refresh animation after 500 ms. The catch also ends it, for example
        // when no tab is selected and the index is -1, so the spinner never stays stuck.
        refreshLayout.setOnRefreshListener(layout -> {
            try {
                if (frgamentCommons.get(tablayout.getSelectedTabPosition()) instanceof WhoLikeMeFragment) {

                    ((WhoLikeMeFragment) frgamentCommons.get(tablayout.getSelectedTabPosition())).setRefersh();
                    layout.finishRefresh(500);
                } else if (frgamentCommons.get(tablayout.getSelectedTabPosition()) instanceof WhoViewMeFragment) {

                    ((WhoViewMeFragment) frgamentCommons.get(tablayout.getSelectedTabPosition())).setRefersh();
                    layout.finishRefresh(500);
                } else if (frgamentCommons.get(tablayout.getSelectedTabPosition()) instanceof WhoILikedFragment) {

                    ((WhoILikedFragment) frgamentCommons.get(tablayout.getSelectedTabPosition())).setRefersh();
                    layout.finishRefresh(500);
                }
                commonManager.getlikeCount();
            } catch (Exception e) {
                e.printStackTrace();
                layout.finishRefresh(500);
            }
        });
        // Only pull-down refresh is used; loading more at the bottom is turned off.
        refreshLayout.setEnableLoadMore(false);
        // Fetches the count once on creation. The result reaches the callback registered just
        // above.
        commonManager.getlikeCount();
    }

    /**
     * Created with the fragment, so it already exists when initView calls initData.
     */
    CommonManager commonManager = new CommonManager();

    private void initTab(List<ChannelBean> channelBeans) {

        // With the limit equal to the page count (3), all three pages stay alive, so their lists
        // are kept when the user switches tabs.
        viewPager.setOffscreenPageLimit(channelBeans.size());
        viewPager.setCurrentItem(0);

        mainPagerAdapter = new TabFragmentAdapter(getChildFragmentManager(),
                channelBeans);
        // This cast works because frgamentCommons was created as an ArrayList.
        mainPagerAdapter.setFragments((ArrayList<Fragment>) frgamentCommons);
        viewPager.setAdapter(mainPagerAdapter);
        tablayout.setTabMode(XTabLayout.MODE_SCROLLABLE);
        tablayout.setupWithViewPager(viewPager);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    /**
     * Takes effect for counts that arrive after this call; until then, counts update
     * MainActivity's badge.
     */
    public void setNotifyTotalCountListener(CommonManager.notifyTotalCountListener notifyTotalCountListener) {
        this.notifyTotalCountListener = notifyTotalCountListener;
    }
}
