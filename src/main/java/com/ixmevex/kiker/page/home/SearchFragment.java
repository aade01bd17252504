/*
 * Shows a two-tab screen. initView binds the pager and tab strip from the layout that
 * getRootLayoutId names, then calls initData. initData builds the channel labels and the child
 * pages as two parallel lists, and initTab wires them into the ViewPager and XTabLayout through a
 * TabFragmentAdapter. The adapter pairs each ChannelBean with the fragment at the same index, so
 * the add order decides the tabs: "Search" shows HomeFragment and "Locating" shows MapsFragment.
 */
package com.ixmevex.kiker.page.home;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.TabFragmentAdapter;
import com.ixmevex.kiker.baseui.xtablayout.XTabLayout;
import com.ixmevex.kiker.entity.ChannelBean;
import com.ixmevex.kiker.page.common.MapsFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment {

    /**
     * Child pages are added in the same order as the channel list, so index i in both lists
     * describes the same tab.
     */
    List<Fragment> frgamentCommons = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Both views must be bound before initData runs, because initTab uses these fields
        // directly.
        viewPager = bind(R.id.home_view_pager);
        tablayout = bind(R.id.home_tablayout);
        initData();
    }

    private void initData() {
        List<ChannelBean> channelData = new ArrayList<>();

        // Each label is added next to its fragment so the two lists stay aligned by index.
        channelData.add(new ChannelBean("1", "Search"));
        frgamentCommons.add(new HomeFragment());
        channelData.add(new ChannelBean("2", "Locating"));
        frgamentCommons.add(new MapsFragment());

        initTab(channelData);
    }

    TabFragmentAdapter mainPagerAdapter;
    XTabLayout tablayout;
    ViewPager viewPager;

    private void initTab(List<ChannelBean> channelData) {
        //设置viewpager的缓存界面数
        viewPager.setOffscreenPageLimit(channelData.size());
        //滚动到首页
        viewPager.setCurrentItem(0);
        // The child fragment manager ties the pages' lifecycle to this fragment rather than to the
        // host activity.
        mainPagerAdapter = new TabFragmentAdapter(getChildFragmentManager(), channelData);
        // The raw cast matches the ArrayList parameter of setFragments; the field is always
        // created as an ArrayList, so the cast holds.
        mainPagerAdapter.setFragments((ArrayList) frgamentCommons);
        viewPager.setAdapter(mainPagerAdapter);
        tablayout.setTabGravity(XTabLayout.GRAVITY_CENTER);
        tablayout.setTabMode(XTabLayout.MODE_AUTO);
        // The tab titles come from the adapter, so setupWithViewPager must run after setAdapter.
        tablayout.setupWithViewPager(viewPager);
    }

    private int connectCount;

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

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_search_map;
    }


}
