package com.scwang.smartrefresh.layout.api;

import android.view.View;

/** Stand-in for SmartRefreshLayout 1.x's footer interface (not served here): a view told the load-more state. */
public interface RefreshFooter {
    int PULLING = 0, RELEASE_TO_LOAD = 1, LOADING = 2;

    View getView();

    /** state is PULLING, RELEASE_TO_LOAD or LOADING. */
    void onStateChanged(int state, boolean noMoreData);
}
