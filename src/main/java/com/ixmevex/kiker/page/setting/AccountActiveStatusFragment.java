/*
 * Shows the account status screen in one of two modes, chosen by a boolean argument. In paused
 * mode it formats the unpause time from a "date" argument into the message and relabels the button
 * so that a tap logs the user out. In active mode it asks the server to restore the account as
 * soon as the view is set up, and the button opens MainActivity. The normaled flag is shared
 * between that automatic request and the click handler, so a tap after a successful restore skips
 * a second request.
 */
package com.ixmevex.kiker.page.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixmevex.kiker.App;
import com.ixmevex.kiker.MainActivity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.button.CircularProgressButton;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.http.ResponseData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AccountActiveStatusFragment extends BaseFragment {

    /**
     * Set only inside a successful restore callback and never cleared, so it tells the click
     * handler that a request already succeeded.
     */
    boolean normaled = false;
    /**
     * Read once from the arguments at setup; the click handler checks the same value, so the mode
     * cannot change while the screen is open.
     */
    boolean pauseTips = false;

    @Override
    public void initView(Bundle savedInstanceState) {
        pauseTips = getArguments().getBoolean(Constants.GROUPKD_KEY);
        if (pauseTips) {
            // Epoch milliseconds of the unpause time; Locale.US with this pattern gives an English
            // month abbreviation, then a period, the day, a comma and a four-digit year.
            long date = getArguments().getLong("date");
            String pattern = "MMM.dd, yyyy";
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            String time = format.format(new Date(date));

            bind(R.id.change_mind).setVisibility(View.VISIBLE);
            TextView accountTips = bind(R.id.account_tips);
            TextView accountInfo = bind(R.id.account_info);
            accountTips.setText("Account Paused");
            accountInfo.setText("Your account was successfully paused and will be unpaused on "+time+ " or when you log into "+ Constants.appName + " again.");

            CircularProgressButton btRequest = bind(R.id.btRequest);
            btRequest.setIdleText("Unpause Account");
            btRequest.setText("Unpause Account");
        } else {

            // Passing no listener means a successful restore only sets normaled and the screen
            // stays where it is.
            autoActive(null);
        }

        bind(R.id.btRequest).setOnClickListener(v -> {
            if (pauseTips) {
                // Paused mode never calls the server from here; it logs out with code 99, the same
                // code the pause flow passes.
                App.getInstance().logout(getActivity(),99);
            } else {
                if (normaled) {
                    lunchMain();
                    return;
                }
                // The first restore failed or has not returned yet, so the button sends its own
                // request and opens the main screen only if that request succeeds.
                autoActive(new ApiManager.RequestCallbackListenser() {
                    @Override
                    public void callback(ResponseData response) {
                        lunchMain();
                    }
                });
            }
        });
    }

    private void lunchMain() {
        ((BaseActivity)getActivity()).lunchActivity(MainActivity.class,Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().finish();
    }

    private void autoActive(ApiManager.RequestCallbackListenser listenser) {
        // On failure normaled stays false and the listener is not called, so the button stays on
        // this screen and the next tap tries again.
        ApiManager.getInstance().normalAccount(getActivity(),(response)->{
            if (response.success) {
                normaled = true;
                if (listenser != null) {
                    listenser.callback(response);
                }
            }
        });
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.actived_account;
    }
}
