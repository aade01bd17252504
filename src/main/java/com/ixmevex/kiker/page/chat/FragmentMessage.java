package com.ixmevex.kiker.page.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import cn.bingoogolapple.badgeview.BGABadgeView;

import com.ixmevex.kiker.MainActivity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.SegmentedGroup;
import com.ixmevex.kiker.baseui.widget.TabFragmentAdapter;
import com.ixmevex.kiker.baseui.widget.ViewPagerSlide;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.entity.ChannelBean;
import com.ixmevex.kiker.page.contacts.FragmentContacts;

import java.util.ArrayList;
import java.util.List;

public class FragmentMessage extends BaseFragment {
    ViewPagerSlide viewPager;
    TabFragmentAdapter mainPagerAdapter;
    SegmentedGroup segmentedGroup;
    List<Fragment> frgamentCommons = new ArrayList<Fragment>();
    private int msgCount, connectCount;
    CommonManager.notifyTotalCountListener notifyMessageTotalCountListener = new CommonManager.notifyTotalCountListener() {
        @Override
        public void count(int count) {
            msgCount = count;
            updateMsgCount();
        }
    };
    CommonManager.notifyViewNewLookListener notifyViewNewCountListener = new CommonManager.notifyViewNewLookListener() {
        @Override
        public void viewed() {
            connectCount -= 1;
            if (connectCount < 0) {
                connectCount = 0;
            }
            updateMsgCount();
        }
    };
    CommonManager.notifyTotalCountListener notifyConnectTotalCountListener = new CommonManager.notifyTotalCountListener() {
        @Override
        public void count(int count) {
            connectCount = count;
            updateMsgCount();
        }
    };

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        viewPager = bind(R.id.message_view_pager);
        segmentedGroup = bind(R.id.message_tab);
        initData();
    }

    private void initData() {
        List<ChannelBean> beans = new ArrayList<>();
        beans.add(new ChannelBean("1", "Message"));
        ChatListFragment chatListFragment = new ChatListFragment();
        frgamentCommons.add(chatListFragment);
        chatListFragment.setNotifyTotalCountListener(notifyMessageTotalCountListener);

        beans.add(new ChannelBean("2", "Connect"));
        FragmentContacts fragmentContacts = new FragmentContacts();
        frgamentCommons.add(fragmentContacts);
        fragmentContacts.setNotifyTotalCountListener(notifyConnectTotalCountListener);
        fragmentContacts.setNotifyViewNewLookListener(notifyViewNewCountListener);
        initTab(beans);
    }

    // While one tab is selected, the badge of the other tab shows its count
    private void updateMsgCount() {
        RadioButton mRbMessage = bind(R.id.message);
        if (mRbMessage.isChecked()) {
            BGABadgeView badgeConnect = bind(R.id.connect_badge);
            badgeConnect.setVisibility(View.VISIBLE);
            bind(R.id.message_badge).setVisibility(View.GONE);
            if (connectCount <= 0) {
                badgeConnect.hiddenBadge();
                badgeConnect.requestLayout();
            } else if (connectCount > 99) {
                badgeConnect.showTextBadge("99+");
                badgeConnect.requestLayout();
            } else {
                badgeConnect.showTextBadge("" + connectCount);
                badgeConnect.requestLayout();
            }

        } else {
            BGABadgeView badgeMsg = bind(R.id.message_badge);
            badgeMsg.setVisibility(View.VISIBLE);
            bind(R.id.connect_badge).setVisibility(View.GONE);
            if (msgCount <= 0) {
                badgeMsg.hiddenBadge();
                badgeMsg.requestLayout();
            } else if (msgCount > 99) {
                badgeMsg.showTextBadge("99+");
                badgeMsg.requestLayout();
            } else {
                badgeMsg.showTextBadge("" + msgCount);
                badgeMsg.requestLayout();
            }
        }
        ((MainActivity) getActivity()).updateBadge(this, msgCount + connectCount);
    }

    private void initTab(List<ChannelBean> beans) {
        viewPager.setOffscreenPageLimit(beans.size());
        viewPager.setCurrentItem(0);
        mainPagerAdapter = new TabFragmentAdapter(getChildFragmentManager(), beans);
        mainPagerAdapter.setFragments((ArrayList<Fragment>) frgamentCommons);
        viewPager.setAdapter(mainPagerAdapter);
        ((RadioButton) bind(R.id.message)).setChecked(true);
        segmentedGroup.updateBackground();
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.getCheckedRadioButtonId();
                RadioButton mRbMessage = bind(R.id.message);
                RadioButton mRbConnect = bind(R.id.connect);

                if (mRbMessage.isChecked()) {
                    viewPager.setCurrentItem(0);
                } else if (mRbConnect.isChecked()) {
                    viewPager.setCurrentItem(1);
                }
                updateMsgCount();
            }
        });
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
}
