package com.ixmevex.kiker.baseui.widget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixmevex.kiker.entity.ChannelBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a fixed list of fragments; page i is titled by channel i.
 */
public class TabFragmentAdapter extends FragmentPagerAdapter {
    private final List<ChannelBean> channels;
    private List<Fragment> fragments = new ArrayList<>();

    public TabFragmentAdapter(FragmentManager fm, List<ChannelBean> channels) {
        // Legacy behaviour: pages learn their visibility through setUserVisibleHint (lazy loading).
        super(fm);
        this.channels = channels;
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < channels.size() ? channels.get(position).getName() : null;
    }
}
