package com.ixmevex.kiker.baseui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.common.Constants;

/**
 * Fragment that loads its data only once it is shown. isVisible follows the user-visible hint
 * (set by pager adapters) and hide/show transactions; each time the fragment becomes visible again
 * with its view in place lazyLoad() runs, and the subclasses guard it with their own flags.
 * Network changes reported on the local "networkChanged" broadcast (extra DATA_KEY: true when
 * a network is available, as App sends it) are passed to onNetworkConnected / onNetworkDisconnected.
 */
public abstract class LazyBaseFragment extends BaseFragment {
    /** Fragments outside a pager are visible as soon as they are shown. */
    public boolean isVisible = true;

    private LocalBroadcastManager broadcastManager;
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(Constants.DATA_KEY, true)) {
                onNetworkConnected();
            } else {
                onNetworkDisconnected();
            }
        }
    };

    public abstract void lazyLoad();

    protected abstract void onNetworkConnected();

    protected abstract void onNetworkDisconnected();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(requireContext().getApplicationContext());
        broadcastManager.registerReceiver(networkReceiver, new IntentFilter(Constants.EVENT_NETWORK_CHANGED));
    }

    @Override
    public void onDestroy() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onVisibilityChanged(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibilityChanged(!hidden);
    }

    private void onVisibilityChanged(boolean visible) {
        isVisible = visible;
        // Before the view exists the subclasses run lazyLoad themselves at the end of initView.
        if (visible && getView() != null) {
            lazyLoad();
        }
    }
}
