/*
 * Second sign-up step that takes an email, a password and a sought gender, stores them on
 * SignActivity and, after a server check of the email, moves on to UploadPhotoFragment. When
 * activity.platform is set, the email and password inputs are hidden and Next starts enabled;
 * otherwise text watchers gate Next on the input group. Email and password checks run only when
 * activity.uid is empty. Back loads a fresh SignupBeginFragment, which repopulates itself from the
 * activity's fields.
 */
package com.ixmevex.kiker.page.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixmevex.kiker.GuideActivity;
import com.ixmevex.kiker.H5Activity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.CommonInput;
import com.ixmevex.kiker.baseui.widget.SeekingSexChooseView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.RegexValidateUtils;

public class SignupFragment extends SignBaseFragment implements View.OnClickListener{

    /**
     * Set by a cast in onAttach; all values entered here are passed on through this activity's
     * fields.
     */
    private SignActivity activity;
    private TopBar topBar;
    private CommonInput etPassword;
    private CommonInput etEmail;
    private SeekingSexChooseView seekingSexChooseView;

    public String email;
    public String password;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SignActivity) context;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        etEmail = bind(R.id.email);
        etPassword = bind(R.id.password);
        seekingSexChooseView = bind(R.id.seeking_view);

        // Restores values from the activity, so returning to this step shows what was typed
        // before.
        if (!TextUtils.isEmpty(activity.email)){
            email = activity.email;
            etEmail.setText(activity.email);
        }
        if (!TextUtils.isEmpty(activity.password)){
            password = activity.password;
            etPassword.setText(activity.password);
        }

        View btRequest = bind(R.id.btRequest);
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View view) {
                onBackPressed();
            }

            @Override
            public void onRightBtnClick(View view) {

            }
        });
        initListener(this, btRequest);
        initData();

        bind(R.id.terms_tips).setOnClickListener(v -> {
            H5Activity.goActivity(getActivity(), "Privacy Policy", Constants.PRIVACY_URL, null);
        });

        // Watchers are attached only when the inputs are visible, since hidden inputs never
        // change.
        if (TextUtils.isEmpty(activity.platform)){
            etEmail.setTextWatcher(contentChanged);
            etPassword.setTextWatcher(contentChanged);
        }else{
            etEmail.setVisibility(View.GONE);
            etPassword.setVisibility(View.GONE);
        }

        bind(R.id.sign_in).setOnClickListener(v -> {
            lunchActivity(SignActivity.class);
            getActivity().finish();
        });

        // Without inputs to fill (a platform sign-up) nothing would ever enable Next.
        setCommitBtnEnabled(!TextUtils.isEmpty(activity.platform));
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
            boolean enable = checkButtonIsEnabled(bind(R.id.input_viewgroup));
            setCommitBtnEnabled(enable);
        }
    };

    private void setCommitBtnEnabled(boolean enable){
        ImageView btRequest  = bind(R.id.btRequest);
        btRequest.setEnabled(enable);
        if (enable){
            btRequest.setImageResource(R.mipmap.next_btn);
        }else{
            btRequest.setImageResource(R.mipmap.next_btn_disable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.btRequest){
            // Email and password are read even when the inputs are hidden; the checks below decide
            // whether empty values are accepted.
            email = etEmail.getText().toString();
            password = etPassword.getText().toString();

            // Without a uid the email must pass checkEmail and the password must be non-empty; a
            // failure sets an error hint on that input, shakes Next and returns before anything is
            // stored.
            if (TextUtils.isEmpty(activity.uid)) {
                if (!RegexValidateUtils.checkEmail(email)) {
                    etEmail.setErrorHint();
                    try {
                        // A failure to load or start the shake animation is only printed and does
                        // not stop the return that follows.
                        bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

            if (TextUtils.isEmpty(activity.uid)) {
                if (TextUtils.isEmpty(password)) {
                    etPassword.setErrorHint();
                    try {
                        bind(R.id.btRequest).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_error));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

            // Stored before the server check, so an email the server rejects stays on the activity
            // and is prefilled if this step is shown again.
            activity.email = email;
            activity.password = password;
            activity.seekGender = seekingSexChooseView.getCurrentSelectedSex();

            // The server callback closes this dialog, or the step below when there is no email.
            showIosDialog();

            // The server answers "0" when the email is already registered, which only sets an
            // error hint and keeps the user here; any other answer advances. An unsuccessful
            // response only closes the dialog.
            if (!TextUtils.isEmpty(email)){

                ApiManager.getInstance().checkEmailExsit(getActivity(), email, data -> {
                    closeIosDialog();
                    if (data.success){
                        String resp = data.data.toString();
                        if ("0".equals(resp)){
                            etEmail.setErrorHint("Email is already registered");
                        }else{
                            activity.loadSigninFragment(new UploadPhotoFragment());
                            // GuideActivity.instance is a static reference that may be null;
                            // finishing it when sign-up advances keeps the guide screen out of the
                            // back stack.
                            if (GuideActivity.instance != null){
                                GuideActivity.instance.finish();
                            }
                        }
                    }
                });
            }else{
                closeIosDialog();
                // With an empty email the step advances only for a known uid; otherwise the click
                // just closes the dialog.
                if (!TextUtils.isEmpty(activity.uid)){
                    activity.loadSigninFragment(new UploadPhotoFragment());
                    if (GuideActivity.instance != null){
                        GuideActivity.instance.finish();
                    }
                }
            }

        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_signup;
    }

    @Override
    public void onBackPressed() {
        // Goes back one step within SignActivity instead of leaving it, and the new
        // SignupBeginFragment refills its inputs from the activity.
        activity.loadSigninFragment(new SignupBeginFragment());
    }

    private void initData() {
    }
}
