package com.ixmevex.kiker.page.login;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.CommonInput;

/**
 * Base of the sign-up, password and verification steps: the host activity forwards Back to
 * onBackPressed, and checkButtonIsEnabled tells whether every visible required input is filled.
 */
public abstract class SignBaseFragment extends BaseFragment {

    public abstract void onBackPressed();

    /**
     * True when every visible, required CommonInput under group (searched recursively) holds text
     * of at least its required length.
     */
    public boolean checkButtonIsEnabled(ViewGroup group) {
        if (group == null) return false;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (child instanceof CommonInput) {
                CommonInput input = (CommonInput) child;
                if (input.getRequired() && (TextUtils.isEmpty(input.getText()) || !input.matchReuqiredLen())) {
                    return false;
                }
            } else if (child instanceof ViewGroup && !checkButtonIsEnabled((ViewGroup) child)) {
                return false;
            }
        }
        return true;
    }
}
