package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;

/** Stand-in for SmartRefreshLayout 1.x's text footer (not served here): one line telling the load-more state. */
public class ClassicsFooter extends TextView implements RefreshFooter {
    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER);
        onStateChanged(PULLING, false);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(int state, boolean noMoreData) {
        // This stub shows fixed English text only; the library's footer also draws an arrow and
        // progress icon.
        setText(noMoreData ? "No more data" : state == LOADING ? "Loading..." : state == RELEASE_TO_LOAD ? "Release to load more" : "Pull to load more");
    }
}
