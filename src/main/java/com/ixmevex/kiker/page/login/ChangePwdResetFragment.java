/*
 * Offers a second form for setting a new password. It reads the option and the target userId from
 * its arguments. A press on btRequest requires the two password fields to match, then calls
 * changePassword for that userId. Success sets reset, so the back path logs out; otherwise back
 * reloads ChangePwdGetEmailCodeFragment through ChangePasswordActivity.
 */
package com.ixmevex.kiker.page.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.CommonInput;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.baseui.widget.button.CircularProgressButton;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.http.ApiManager;

public class ChangePwdResetFragment extends SignBaseFragment implements View.OnClickListener {
    ChangePasswordActivity changePasswordActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host is ChangePasswordActivity; onBackPressed uses this reference
        // to swap screens.
        changePasswordActivity = (ChangePasswordActivity) getActivity();
    }

    TextWatcher contentChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean isAllNoEmpty = checkButtonIsEnabled(bind(R.id.input_viewgroup));
            bind(R.id.btRequest).setEnabled(isAllNoEmpty);
        }
    };

    private CommonInput etPassword;
    private CommonInput etPasswordAgain;

    private TopBar topBar;
    String option;

    @Override
    public void initView(Bundle savedInstanceState) {
        etPassword = bind(R.id.password);
        etPasswordAgain = bind(R.id.password_again);
        TextView btRequest = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);
        // Here the option sits under "option" and the userId under DATA_KEY, unlike the email
        // screen, which reads the option from DATA_KEY.
        option = getArguments().getString("option");
        userId = getArguments().getString(Constants.DATA_KEY);
        if ("changePassword".equals(option)) {
            ((TextView) bind(R.id.tips)).setText("CHANGE PASSWORD");
        }
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        initListener(this, new View[]{btRequest});
        initData();
        etPassword.setTextWatcher(contentChanged);
        etPasswordAgain.setTextWatcher(contentChanged);
        etPasswordAgain.setEditorActionEventListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (bind(R.id.btRequest).isEnabled()) {
                        bind(R.id.btRequest).performClick();
                    }
                }
                return false;
            }
        });
        // The button starts disabled until the watcher finds both fields acceptable.
        bind(R.id.btRequest).setEnabled(false);
    }


    private void initData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,
                resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btRequest) {
            password = etPassword.getText().toString();
            String passwordAgain = etPasswordAgain.getText().toString();
            // Only equality is checked here. A mismatch marks the second field, shakes the button
            // and stops before any request.
            if (password.equals(passwordAgain) == false) {
                etPasswordAgain.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            CircularProgressButton btn = (CircularProgressButton) v;
            btn.setProgress(0);
            btn.setIndeterminateProgressMode(true);
            // The spinner starts here. A failure sets progress to -1 instead of returning to idle.
            btn.setProgress(50);
            ApiManager.getInstance().changePassword(getActivity(), userId, password,
                    (data) -> {
                        if (data.success) {
                            btn.setProgress(100);
                            showToast("set password successfully");
                            reset = true;
                            onBackPressed();
                        } else {
                            btn.setProgress(-1);
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        if (reset) {
            App.getInstance().logout(getActivity(), 12);
        } else {
            Bundle bundle = new Bundle();
            // The option goes back under DATA_KEY because ChangePwdGetEmailCodeFragment reads it
            // from that key.
            bundle.putString(Constants.DATA_KEY, option);
            changePasswordActivity.loadPasswordFragment(ChangePwdGetEmailCodeFragment.class, bundle);
        }
    }


    @Override
    public int getRootLayoutId() {
        return R.layout.change_password_verify;
    }

    boolean reset = false;
    String userId;
    public String password;
}
