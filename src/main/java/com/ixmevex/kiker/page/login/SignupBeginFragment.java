/*
 * Collects a nickname, a birthday and a gender on the first sign-up screen, prefilling each from
 * the hosting SignActivity's fields and writing them back there when Next loads SignupFragment.
 * Tapping the age input opens a year-month-day wheel dialog whose Done callback keeps the birthday
 * as "yyyy-MM-dd" and shows the age computed by getAge. Text watchers on both inputs ask the base
 * class whether the input group is complete and switch the Next image button between its enabled
 * and disabled images. Back relaunches the app's launcher activity with FLAG_ACTIVITY_CLEAR_TOP
 * and finishes this one.
 */
package com.ixmevex.kiker.page.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ixmevex.kiker.H5Activity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.CommonInput;
import com.ixmevex.kiker.baseui.widget.SeekingSexChooseView;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.baseui.widget.wheel.dialog.DateTimeWheelDialog;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.utils.CommonUtils;
import com.ixmevex.kiker.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignupBeginFragment extends SignBaseFragment implements View.OnClickListener{

    private SeekingSexChooseView seekingSexChooseView;
    /**
     * Assigned in onAttach by a cast, so this fragment can only be attached to a SignActivity;
     * every read and write of sign-up state goes through it.
     */
    private SignActivity activity;
    private CommonInput etNickname;
    private CommonInput etAge;

    public String nickname;
    public String age;
    /**
     * Kept separately from the age text because the age input only shows a number derived from
     * this date, and this is the value handed to the activity.
     */
    public String birthday;

    private TopBar topBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SignActivity) context;
    }


    /**
     * Subtracts the birth year from the current year, then takes one away when this year's
     * birthday has not come yet. Example: now month 2 day 10, born month 2 day 15, year difference
     * 24; months are equal and 10 < 15, so the result is 23.
     */
    public int getAge(Date birthDay) throws Exception {
        Calendar cal = Calendar.getInstance();

        if (cal.before(birthDay)) {
            throw new IllegalArgumentException("The birthDay is before Now.It's unbelievable!");
        }

        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(birthDay);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

        int age = yearNow - yearBirth;

        // Calendar.MONTH is zero-based on both sides, so the comparison is unaffected; a later
        // birth month, or the same month with a later day, means the birthday is still ahead.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                // monthNow==monthBirth
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;
                }
            } else {
                // monthNow<monthBirth
                age--;
            }
        }

        return age;
    }

    /**
     * Builds the dialog limited to a fixed lower bound and an upper bound in a fixed year, then
     * preselects the stored birthday or, when none is stored, the default date below.
     */
    private DateTimeWheelDialog showDateDialog(String birth) {
        Calendar minDateCalendar = Calendar.getInstance();
        minDateCalendar.set(Calendar.YEAR, 1920);
        minDateCalendar.set(Calendar.MONTH, Calendar.JANUARY);
        minDateCalendar.set(Calendar.DAY_OF_MONTH, 1);
        minDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        // Seconds and milliseconds are not reset, so the lower bound keeps the current time's
        // values for them.
        minDateCalendar.set(Calendar.MINUTE, 0);

        Date minDate = minDateCalendar.getTime();

        // 结束时间
        Calendar maxDateCalendar = Calendar.getInstance();
        // Only the year is replaced, so the upper bound keeps today's month, day and time of day
        // within that year.
        maxDateCalendar.set(Calendar.YEAR, 2002);
        Date maxDate = maxDateCalendar.getTime();

        DateTimeWheelDialog dateTimeWheelDialog = new DateTimeWheelDialog(getActivity());
        dateTimeWheelDialog.show();
        dateTimeWheelDialog.setTitle("");
        dateTimeWheelDialog.configShowUI(DateTimeWheelDialog.SHOW_YEAR_MONTH_DAY);
        dateTimeWheelDialog.setCancelButton("Cancel", null);
        dateTimeWheelDialog.setOKButton("Done", new DateTimeWheelDialog.WheelDialogCallBack() {

            @Override
            public boolean onClick(View view, Date choosenDate) {
                // On Done, the chosen date becomes the stored birthday and the age text is
                // recomputed from it; if getAge throws, the trace is printed and the age input
                // keeps its previous text.
                Logger.i(TAG, "choose date is:" + SimpleDateFormat.getInstance().format(choosenDate));
                birthday = CommonUtils.formateDate(choosenDate, "yyyy-MM-dd");
                try {
                    etAge.setText(getAge(choosenDate)+"");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

        });
        dateTimeWheelDialog.setDateArea(minDate, maxDate, true);

        try {
            // A birth string that fails to parse is only logged, and updateSelectedDate is not
            // called for it.
            if (birth != null) {
                dateTimeWheelDialog.updateSelectedDate(CommonUtils.parseDate(birth, "yyyy-MM-dd"));
            } else
                dateTimeWheelDialog.updateSelectedDate(CommonUtils.parseDate("2002-01-01", "yyyy-MM-dd"));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(TAG, "set default date with error:" + Log.getStackTraceString(e));
        }
        return dateTimeWheelDialog;
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        seekingSexChooseView = bind(R.id.seeking_view);
        etNickname = bind(R.id.nickname);
        // These prefills restore earlier entries when the user comes back from SignupFragment,
        // which creates a fresh instance of this fragment.
        if (!TextUtils.isEmpty(activity.nickname)){
            nickname = activity.nickname;
            etNickname.setText(activity.nickname);
        }
        etAge = bind(R.id.age);

        etAge.setContentClickListener(new CommonInput.OnContentClickListener() {
            @Override
            public void onContentClick(String content) {
                DateTimeWheelDialog dateTimeWheelDialog = showDateDialog(birthday);
                dateTimeWheelDialog.show();
            }
        });

        if (!TextUtils.isEmpty(activity.gender)){
            seekingSexChooseView.setCurrentSelectedSex(activity.gender);
        }

        if (!TextUtils.isEmpty(activity.birthday)){
            birthday = activity.birthday;
            try {
                // The age is recomputed from the stored birthday rather than read from
                // activity.age, so it matches the current date.
                age = getAge(CommonUtils.parseDate(activity.birthday, "yyyy-MM-dd"))+"";
                etAge.setText(age);
            } catch (Exception e) {
                e.printStackTrace();
            }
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
                // The right top-bar button, like the sign-in link below, starts SignActivity anew
                // and finishes the current activity.
                lunchActivity(SignActivity.class);
                getActivity().finish();
            }
        });
        initListener(this, btRequest);
        initData();

        // The watchers are attached after the prefilled setText calls above, so prefilling does
        // not re-evaluate the Next button.
        etNickname.setTextWatcher(contentChanged);
        etAge.setTextWatcher(contentChanged);

        bind(R.id.sign_in).setOnClickListener(v -> {
            lunchActivity(SignActivity.class);
            getActivity().finish();
        });

        bind(R.id.terms_tips).setOnClickListener(v -> {
            H5Activity.goActivity(getActivity(), "Privacy Policy", Constants.PRIVACY_URL, null);
        });

        // Runs last, so Next stays disabled even with prefilled values until an input changes and
        // the watcher re-checks the group.
        setCommitBtnEnabled(false);
    }

    /**
     * Only afterTextChanged acts; on every edit of either input it lets the base class's
     * checkButtonIsEnabled judge all of input_viewgroup.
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
            boolean enable = checkButtonIsEnabled(bind(R.id.input_viewgroup));
            setCommitBtnEnabled(enable);
        }
    };

    /**
     * Sets the enabled state and swaps the image together, so the disabled look always matches
     * whether clicks are accepted.
     */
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
            // Reads the inputs at click time, so the values stored on the activity are the ones on
            // screen, and birthday comes from the last dialog choice or prefill.
            nickname = etNickname.getText().toString();
            age = etAge.getText().toString();

            activity.age = age;
            activity.nickname = nickname;
            activity.birthday = birthday;
            activity.gender = seekingSexChooseView.getCurrentSelectedSex()+"";

            // The activity keeps the collected values, so SignupFragment and later steps read them
            // from there rather than from this fragment.
            activity.loadSigninFragment(new SignupFragment());
        }
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_signup_begin;
    }

    @Override
    public void onBackPressed() {
        // Starts the package's launch intent with CLEAR_TOP, which removes activities above that
        // one in the task, and then finishes the sign-up activity.
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    private void initData() {
    }
}
