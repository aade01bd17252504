/*
 * Subclasses receive network changes through onNetworkConnected and onNetworkDisconnected. The
 * receiver listens for local network-change broadcasts and is added and removed together with the
 * base class's own broadcast registration.
 */
package com.ixmevex.kiker.page.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.common.Constants;

public abstract class NetworkFragemnt extends BaseFragment {

    protected void registerBroadcasts() {
        super.registerBroadcasts();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mNetworkChangedReceiver, new IntentFilter(Constants.EVENT_NETWORK_CHANGED));
    }

    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNetworkChangedReceiver);
    }

    private BroadcastReceiver mNetworkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, the change counts as connected.
            boolean isConnected = intent.getBooleanExtra(Constants.DATA_KEY, true);
            if (isConnected) {
                onNetworkConnected();
            } else {
                onNetworkDisconnected();
            }
        }
    };
    protected abstract void onNetworkConnected();
    protected abstract void onNetworkDisconnected();
}
