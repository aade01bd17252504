package com.ixmevex.kiker.baseui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps a content view and switches between it and a loading, an empty or an error state.
 */
public class PromptView extends FrameLayout {
    private View content;
    private final ProgressBar loading;
    private final TextView message;

    public PromptView(Context context) {
        super(context);
        loading = new ProgressBar(context);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loading.setVisibility(GONE);
        message.setVisibility(GONE);
    }

    /** Moves the view out of its parent (if any) into this one, below the state views. */
    public void setContent(View view) {
        if (content != null) removeView(content);
        content = view;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Loading spins over the content, which stays as it is. */
    public void showLoading() {
        loading.setVisibility(VISIBLE);
        loading.bringToFront();
    }

    public void hideLoading() {
        loading.setVisibility(GONE);
    }

    public void showEmpty() {
        showMessage("Nothing here yet");
    }

    public void showError() {
        showMessage("Something went wrong, please try again");
    }

    public void showContent() {
        loading.setVisibility(GONE);
        message.setVisibility(GONE);
        if (content != null) content.setVisibility(VISIBLE);
    }

    private void showMessage(String text) {
        loading.setVisibility(GONE);
        if (content != null) content.setVisibility(GONE);
        message.setText(text);
        message.setVisibility(VISIBLE);
    }
}
