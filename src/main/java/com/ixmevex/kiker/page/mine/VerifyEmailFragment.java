/*
 * Lets the user confirm an email address with a numeric code of at most five digits. The SEND tip
 * inside the code input runs requestGetCode, which checks the address, asks the server for a code
 * and starts a 60-second countdown on success. The submit button runs onClick, which sends the
 * address and code for checking. When the server returns a user id, onClick marks the cached
 * profile as email-certified and closes the host activity. The submit button stays disabled until
 * the shared text watcher finds the input group complete.
 */
package com.ixmevex.kiker.page.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.CommonInput;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.baseui.widget.button.CircularProgressButton;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.login.SignBaseFragment;
import com.ixmevex.kiker.utils.RegexValidateUtils;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONObject;

public class VerifyEmailFragment extends SignBaseFragment implements View.OnClickListener {

    /**
     * Assigned in onActivityCreated by casting the host activity, so this fragment must be hosted
     * by a CommonActivity.
     */
    CommonActivity commonActivity;


    @Override
    public int getRootLayoutId() {
        return R.layout.change_password;
    }

    /**
     * Read from the fragment arguments under Constants.DATA_KEY during initView.
     */
    String option;
    /**
     * Both hold the text last read from the inputs and are overwritten on every SEND tap or
     * submit.
     */
    public String email;
    public String code;

    /**
     * Tip view at the right of the code input; it is disabled while a code request or countdown is
     * running and is re-enabled on request failure or when the countdown ends.
     */
    TextView rightTipsBtn;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        commonActivity = (CommonActivity) getActivity();
    }

    /**
     * A new timer is built for each successful send; because the tip view stays disabled until
     * onFinish, two countdowns cannot overlap through this path.
     */
    private void countDownTimer() {
        CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 42350 ms left shows "42s".
                rightTipsBtn.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                rightTipsBtn.setText("SEND");
                rightTipsBtn.setEnabled(true);
            }
        };
        timer.start();
    }


    @Override
    public void initView(Bundle savedInstanceState) {
        etEmail = bind(R.id.email);
        etCode = bind(R.id.code);
        etCode.setVisibility(View.VISIBLE);
        // The code input wraps its own EditText, so the number-only input type and the
        // five-character limit are applied to that inner field.
        EditText codeText = etCode.findViewById(R.id.input_content);
        codeText.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        TextView btRequest = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);
        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // Bundle.
        option = getArguments().getString(Constants.DATA_KEY);


        TextView tips = bind(R.id.tips);
        tips.setText("VERIFY EMAIL");


        etCode.setTitle("Verification Code");
        // The returned view is cast to TextView, so the code input's tip view must be a TextView
        // in its layout.
        rightTipsBtn = (TextView) etCode.getTipsBtn(View.VISIBLE);
        rightTipsBtn.setText("SEND");
        rightTipsBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 12);
        rightTipsBtn.setTextColor(Color.WHITE);
        rightTipsBtn.setBackgroundResource(R.drawable.selector_code);;
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });

        etCode.setOnTipsClickListener((View v) -> {
            requestGetCode();
        });
        initListener(this, btRequest);
        initData();

        // The saved email is filled in before the watchers are attached, so this prefill does not
        // run the watcher, and the next line keeps submit disabled until the user edits a field.
        etEmail.setText(SPUtil.getsLastUserEmail());
        etEmail.setTextWatcher(contentChanged);
        etCode.setTextWatcher(contentChanged);
        bind(R.id.btRequest).setEnabled(false);
    }

    /**
     * An empty or badly formed address stops here with an error hint and a shake on the submit
     * button, not on the SEND tip; the animation is wrapped so a load failure only logs.
     */
    private void requestGetCode() {
        email = etEmail.getText().toString();
        if (TextUtils.isEmpty(email) || !RegexValidateUtils.checkEmail(email)) {
            etEmail.setErrorHint();
            try {
                bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Disabled before the request so repeated taps cannot send duplicate requests; on success
        // it stays disabled for the whole countdown.
        rightTipsBtn.setEnabled(false);
        ApiManager.getInstance().getEmailCode(getActivity(), email, (ResponseData data) -> {
            if (data.success) {
                countDownTimer();

                showToast("The code has been sent successfully");
            } else {
                rightTipsBtn.setEnabled(true);
            }
        });
    }

    private void initData() {

    }

    private CommonInput etEmail;
    private CommonInput etCode;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onClick(View v) {

        // Only the email format is checked here; the code is sent exactly as typed.
        if (v.getId() == R.id.btRequest) {
            email = etEmail.getText().toString();
            code = etCode.getText().toString();
            if (!RegexValidateUtils.checkEmail(email)) {
                etEmail.setErrorHint();
                try {
                    bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // The submit view must be a CircularProgressButton in the layout for this cast to
            // hold.
            final CircularProgressButton circularButton = (CircularProgressButton) v;

            // In this code 50 in indeterminate mode marks waiting, 100 success and -1 failure.
            circularButton.setProgress(0);
            circularButton.setIndeterminateProgressMode(true);
            circularButton.setProgress(50);

            ApiManager.getInstance().verifiedEmailByCode(getActivity(), email, code, (ResponseData data) -> {
                if (data.success) {

                    // optString gives an empty string when "userid" is absent, which falls to the
                    // failure state in the else branch below.
                    String userId = ((JSONObject) data.data).optString("userid");
                    // The literal text "null" is treated as a rejected code and shown as invalid
                    // rather than as a plain failure.
                    if ("null".equals(userId)) {
                        showToast("The code is invalid, pls resend");
                        circularButton.setProgress(-1);
                        return;
                    }

                    if (!TextUtils.isEmpty(userId)) {
                        circularButton.setProgress(100);
                        //更新sp中的数据：
                        UserInfo userInfo = SPUtil.getUserInfo();
                        userInfo.iscertifyemail = 1;
                        SPUtil.saveUserInfo(userInfo);
                        // The dialog is shown and the host activity is finished straight after,
                        // without waiting for the dialog.
                        DialogManager.showOkDialog(getActivity(),"Verified Success" , null , null);
                        onBackPressed();
                    } else {
                        circularButton.setProgress(-1);
                    }

                } else {
                    circularButton.setProgress(-1);

                }
            });


        }
    }

    private TopBar topBar;

    @Override
    public void onBackPressed() {
        getActivity().finish();
    }


    /**
     * Shared by both inputs; only afterTextChanged acts, re-running checkButtonIsEnabled over the
     * whole input group on every edit of either field.
     */
    TextWatcher contentChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            boolean isEnable = checkButtonIsEnabled(bind(R.id.input_viewgroup));
            // Enables submit only when the check passes for the group as a whole.
            bind(R.id.btRequest).setEnabled(isEnable);
        }
    };

}
