/*
 * Runs the whole change-password flow on one button, btRequest. While code_layout is hidden, a
 * press validates the email and requests an emailed code. After that, a press sends the digits
 * typed on the PasswordLockerHelper keypad to verifyEmailByCode. Verification stores userId, shows
 * the password field and tags the button "done"; a press with that tag then calls changePassword.
 * The fields code, email, userId and reset are shared across these callbacks, and reset decides
 * whether onBackPressed logs out or just finishes.
 */
package com.ixmevex.kiker.page.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.CommonInput;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.baseui.widget.button.CircularProgressButton;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.PasswordLockerHelper;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.RegexValidateUtils;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONObject;

public class ChangePwdGetEmailCodeFragment extends SignBaseFragment implements View.OnClickListener {
    ChangePasswordActivity changePasswordActivity;

    /**
     * Holds the keypad digits. It starts empty, so the length check in onClick sends the user to
     * the keypad before any verify call.
     */
    public String code="";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changePasswordActivity = (ChangePasswordActivity) getActivity();
    }

    private void countDownTimer() {
        CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
            }
        };
        timer.start();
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
            // The button is enabled only while checkButtonIsEnabled accepts the inputs inside
            // input_viewgroup.
            boolean isAllNoEmpty = checkButtonIsEnabled(bind(R.id.input_viewgroup));
            bind(R.id.btRequest).setEnabled(isAllNoEmpty);
        }
    };

    private CommonInput etEmail;
    private CommonInput password;

    private TopBar topBar;

    @Override
    public void initView(Bundle savedInstanceState) {
        etEmail = bind(R.id.email);
        password = bind(R.id.password);
        TextView btRequest = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);
        // The option arrives under DATA_KEY and only changes the heading when it is
        // "changePassword". Arguments are required; both ChangePasswordActivity and
        // ChangePwdResetFragment supply a bundle.
        option = getArguments().getString(Constants.DATA_KEY);
        if ("changePassword".equals(option)) {
            ((TextView) bind(R.id.tips)).setText("Change Password");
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
        etEmail.setText(SPUtil.getsLastUserEmail());
        etEmail.setTextWatcher(contentChanged);
        password.setTextWatcher(contentChanged);
        password.setEditorActionEventListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard acts like a press on btRequest, but only when the
                // button is enabled; returning false lets default IME handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (bind(R.id.btRequest).isEnabled()) {
                        bind(R.id.btRequest).performClick();
                    }
                }
                return false;
            }
        });
        initEmailCodes();
    }

    /**
     * Mirrors keypad input in the five code boxes. A non-empty key goes into the first empty box;
     * a null or empty key picks the last filled box and clears it. Example: with boxes
     * "1","2","",..., key "3" fills the third box and a delete empties the box holding "2". If no
     * box matches, nothing changes.
     */
    private void enableFocus(String key) {
         TextView textView = null;
        if(!TextUtils.isEmpty(key)){
             textView = findCurrentFoucEdit(bind(R.id.code_items));
        }else{
             textView = findLastFilledEdit(bind(R.id.code_items));
        }
        if (textView == null) {
            return;
        }
        if (key == null) {
            textView.setText("");
        } else {
            textView.setText(key);
        }
    }

    String option;

    private void initEmailCodes() {
        code1 = bind(R.id.code1);
        code2 = bind(R.id.code2);
        code3 = bind(R.id.code3);
        code4 = bind(R.id.code4);
        code5 = bind(R.id.code5);
        // Every digit box opens the same keypad, so tapping any slot resumes entry.
        code1.setOnClickListener((view) -> {
            showPasswordKeyborad();
        });
        code2.setOnClickListener((view) -> {
            showPasswordKeyborad();
        });
        code3.setOnClickListener((view) -> {
            showPasswordKeyborad();
        });
        code4.setOnClickListener((view) -> {
            showPasswordKeyborad();
        });
        code5.setOnClickListener((view) -> {
            showPasswordKeyborad();
        });
    }

    private void requestGetCode() {
        email = etEmail.getText().toString();
        // The email must be non-empty and pass RegexValidateUtils. Otherwise the field shows an
        // error, the button shakes, and no request is sent.
        if (TextUtils.isEmpty(email) || !RegexValidateUtils.checkEmail(email)) {
            etEmail.setErrorHint();
            try {
                bind(R.id.btRequest).startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        showIosDialog();
        // A success reveals the code area, relabels the button "Next" and disables it until the
        // keypad's onOkClick enables it again. A failure keeps the area hidden, so the next press
        // requests a code again.
        ApiManager.getInstance().getEmailCode(getActivity(), email, (data) -> {
            closeIosDialog();
            if (data.success) {
                bind(R.id.code_layout).setVisibility(View.VISIBLE);
                bind(R.id.code_layout).setOnClickListener((v) -> {
                    showPasswordKeyborad();
                });
                bind(R.id.btRequest).setEnabled(false);
                ((TextView) bind(R.id.btRequest)).setText("Next");
                showToast("The code has been sent successfully");
            } else {
                bind(R.id.code_layout).setVisibility(View.GONE);
                bind(R.id.btRequest).setEnabled(true);
            }
        });
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
    }

    /**
     * Called after a keypad delete. It drops the last digit, for example "12345" to "1234", and
     * disables the button because the code is now short.
     */
    private boolean clearCode() {
        if (code != null) {
            if (code.length() > 0) {
                code = code.substring(0, code.length() - 1);
                bind(R.id.btRequest).setEnabled(false);
            }
        }
        return false;
    }

    private void showPasswordKeyborad() {
        // After verification tags the button "done", the keypad no longer opens, so the verified
        // code cannot change.
        if ("done".equals(bind(R.id.btRequest).getTag())) {
            return;
        }
        // Passing the current code lets the keypad resume from the digits already entered;
        // onOkClick replaces code with the keypad's value.
        PasswordLockerHelper.getInstance().showUnlockDialog(getActivity(), 2, code, new PasswordLockerHelper.OnDialogListener() {
            @Override
            public void onOkClick(String value) {
                code = value;
                bind(R.id.btRequest).setEnabled(true);
            }

            @Override
            public void onValueAdded(String key) {
                enableFocus(key);
            }

            @Override
            public void onCancelClick() {

            }

            @Override
            public void onDelValue() {
                enableFocus(null);
                clearCode();
            }
        });

    }

    private TextView code1;
    private TextView code2;
    private TextView code3;
    private TextView code4;
    private TextView code5;

    /**
     * Scans children left to right for the first TextView with empty text. When a child is a
     * ViewGroup, its search result is returned at once, so siblings after the first nested group
     * are not checked.
     */
    private TextView findCurrentFoucEdit(ViewGroup viewGroup) {
        for (int i = 0, size = viewGroup.getChildCount(); i < size; i++) {
            View itemView = viewGroup.getChildAt(i);
            if (itemView instanceof ViewGroup) {
                return findCurrentFoucEdit((ViewGroup) itemView);
            } else if (itemView instanceof TextView) {
                TextView currentFocusEdit = (TextView) itemView;
                String inputContent = currentFocusEdit.getText().toString();
                if (TextUtils.isEmpty(inputContent)) {
                    return currentFocusEdit;
                } else {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * The mirror of findCurrentFoucEdit: it scans right to left for the first non-empty TextView
     * and returns a nested group's result at once.
     */
    private TextView findLastFilledEdit(ViewGroup viewGroup) {
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View itemView = viewGroup.getChildAt(i);
            if (itemView instanceof ViewGroup) {
                return findLastFilledEdit((ViewGroup) itemView);
            } else if (itemView instanceof TextView) {
                TextView currentFocusEdit = (TextView) itemView;
                String inputContent = currentFocusEdit.getText().toString();
                if (!TextUtils.isEmpty(inputContent)) {
                    return currentFocusEdit;
                } else {
                    continue;
                }
            }
        }
        return null;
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
            email = etEmail.getText().toString();
            // The email is checked again on every press, including the Next and Done steps.
            if (RegexValidateUtils.checkEmail(email) == false) {
                etEmail.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // A hidden code area means this press is the first step, requesting the code.
            if (bind(R.id.code_layout).getVisibility() == View.GONE) {
                requestGetCode();
                return;
            }
            String tag = (String) v.getTag();
            CircularProgressButton btn = (CircularProgressButton) v;
            // Setting progress 0, then indeterminate mode at 50, shows a spinner; each failure
            // path resets progress to 0 and restores the idle text.
            btn.setProgress(0);
            btn.setIndeterminateProgressMode(true);
            btn.setProgress(50);
            // The "done" tag is set only after a verification that returned a usable userId, so
            // changePassword here uses that id.
            if ("done".equals(tag)) {
                if (TextUtils.isEmpty(password.getText())) {
                    showToast("Please input password");
                    btn.setProgress(0);
                    btn.setIdleText("Done");
                    return;
                }

//修改密码
                ApiManager.getInstance().changePassword(getActivity(), userId,
                        password.getText().toString(),
                        (data) -> {
                            if (data.success) {
                                btn.setProgress(100);
                                showToast("set password successfully");
                                // On success the email and new password are saved through SPUtil,
                                // and reset makes onBackPressed log out.
                                SPUtil.saveLastPwd(email, password.getText().toString());
                                reset = true;
                                onBackPressed();
                            } else {
                                btn.setProgress(0);
                                btn.setIdleText("Done");
                            }
                        });
                return;
            }
            // A code shorter than PasswordLockerHelper.CODE_LENGTH reopens the keypad instead of
            // calling the server.
            if (TextUtils.isEmpty(code) || code.length() < PasswordLockerHelper.CODE_LENGTH) {
                showPasswordKeyborad();
                btn.setProgress(0);
                btn.setIdleText("Next");
                return;
            }

            ApiManager.getInstance().verifyEmailByCode(getActivity(), email, code, (data) -> {
                if (data.success) {
                    // optString turns a JSON null into the text "null", which is rejected just
                    // below; a missing key gives "" and falls to the else branch.
                    userId = ((JSONObject) data.data).optString("userid");
                    if ("null".equals(userId)) {
                        showToast("The code is invalid,pls retry");
                        btn.setProgress(0);
                        btn.setIdleText("Next");
                        return;
                    }
                    if (!TextUtils.isEmpty(userId)) {
                        btn.setProgress(0);
                        Bundle bundle = new Bundle();
                        bundle.putString("option", option);
                        bundle.putString(Constants.DATA_KEY, userId);
                        btn.setIdleText("Done");
                        // The move to the password step happens in place: the tag routes the next
                        // press to changePassword, and the password field becomes visible.
                        bind(R.id.btRequest).setTag("done");
                        password.setVisibility(View.VISIBLE);
                    } else {
                        showToast("The code is invalid,pls retry");
                        btn.setProgress(0);
                        btn.setIdleText("Next");
                    }
                } else {
                    showToast("The code is invalid,pls retry");
                    btn.setProgress(0);
                    btn.setIdleText("Next");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // After a successful change the app logs out through App.logout; otherwise back simply
        // finishes the host activity.
        if (reset) {
            App.getInstance().logout(getActivity(), 12);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.change_password;
    }

    boolean reset = false;
    public String email;

    String userId;
}
