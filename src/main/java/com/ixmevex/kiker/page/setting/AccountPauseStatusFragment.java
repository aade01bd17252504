/*
 * Lets the user pick how long to pause the account and then pauses it. Two parallel arrays pair
 * each label shown in the chooser with a tag string that is sent to the server, and the tag field
 * holds the current choice. When the pause request succeeds, the cached user info is marked hidden
 * and the user is logged out. The unpause time is then worked out on the device by parsing the
 * number and unit out of the tag. That time and a paused flag are passed to the account status
 * page, which opens in a new, cleared task.
 */
package com.ixmevex.kiker.page.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.TopBar;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

import java.util.Calendar;

public class AccountPauseStatusFragment extends BaseFragment {

    TopBar topBar ;
    TextView time;
    /**
     * Labels shown in the duration dialog; entry i must stay paired with tags[i], so both arrays
     * need the same length and order.
     */
    String[] durings = new String[]{"24 hours", "72 hours", "One Week", "Two Weeks", "One Month", "Three Months", "Indefinite period"};
    /**
     * Each tag is a number, a space and a unit word; the success handler parses this same text
     * back to compute the unpause date.
     */
    String[] tags = new  String[]{"1 day", "3 day", "1 week", "2 week", "1 month", "3 month", "100 year"};
    String tag ;

    @Override
    public void initView(Bundle savedInstanceState) {
        topBar = bind(R.id.topBar);
        topBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onLeftBtnClick(View v) {
                getActivity().finish();
            }

            @Override
            public void onRightBtnClick(View v) {

            }
        });

        time = bind(R.id.choose_time);

        // Selects the first option at setup, so pausing without opening the dialog sends "1 day".
        time.setText(durings[0]);
        tag = tags[0];
        time.setOnClickListener(view -> {
            DialogManager.showItemsDialog(mContext, "Pause Duration", durings, null, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    time.setText(durings[position]);
                    // The dialog's position indexes both arrays, which keeps the label and the tag
                    // in step.
                    tag = tags[position];
                }
            });
        });

        bind(R.id.pause_account).setOnClickListener(view -> {
            // The progress dialog is closed at the start of the response callback, whether or not
            // the request succeeded.
            showIosDialog();

            ApiManager.getInstance().hiddenAccount(getActivity(), tag, response -> {

                closeIosDialog();
                if (response.success) {
                    UserInfo userInfo = SPUtil.getUserInfo();
                    // Marks the cached profile as hidden, so the status screen reads "Inactive"
                    // from the same cache.
                    userInfo.hiddenstate = 1;
                    SPUtil.saveUserInfo(userInfo);
                    // Logs out with code 99 and false before the status page is launched below.
                    App.getInstance().logout(getActivity(),99, false);

                    Bundle bundle = new Bundle();

                    // Starts from the current time; if parsing fails, the error is only logged and
                    // the date passed on stays at now.
                    Calendar unpauseTime = Calendar.getInstance();

                    // The unit checks run in this order and the first match wins. For example, "1
                    // day" becomes "1 " after replace, then "1" after trim, which adds one day. "3
                    // month" adds three months, and "100 year" adds a hundred years.
                    if (tag.contains("day")) {
                        try {
                            unpauseTime.add(Calendar.DAY_OF_YEAR, Integer.parseInt(tag.replace("day", "").trim()));
                        } catch(Exception e) {
                            Logger.e(TAG, "parse pause time error:"+tag+";info"+ Log.getStackTraceString(e));
                        }
                    } else if (tag.contains("week")) {
                        try {
                            unpauseTime.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(tag.replace("week", "").trim()));
                        } catch(Exception e) {
                            Logger.e(TAG, "parse pause time error:"+tag+";info"+ Log.getStackTraceString(e));
                        }
                    } else if (tag.contains("month")) {
                        try {
                            unpauseTime.add(Calendar.MONTH, Integer.parseInt(tag.replace("month", "").trim()));
                        } catch(Exception e) {
                            Logger.e(TAG, "parse pause time error:"+tag+";info"+ Log.getStackTraceString(e));
                        }
                    } else if (tag.contains("year")) {
                        try {
                            unpauseTime.add(Calendar.YEAR, Integer.parseInt(tag.replace("year", "").trim()));
                        } catch(Exception e) {
                            Logger.e(TAG, "parse pause time error:"+tag+";info"+ Log.getStackTraceString(e));
                        }
                    }

                    // The true flag and the "date" long are the two arguments the active-status
                    // page reads to show its paused message.
                    bundle.putBoolean(Constants.GROUPKD_KEY, true);
                    bundle.putLong("date", unpauseTime.getTime().getTime());
                    bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_ACCOUNT_ACTIVE);
                    // NEW_TASK together with CLEAR_TASK makes the status page the only activity in
                    // a fresh task, so Back cannot return into the settings pages.
                    lunchActivity(CommonActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    showToast("Pause account successfully");
                    getActivity().finish();
                }
            });
        });

        SPUtil.getUserInfo();

    }


    @Override
    public int getRootLayoutId() {
        return R.layout.account_setting_pause;
    }
}
