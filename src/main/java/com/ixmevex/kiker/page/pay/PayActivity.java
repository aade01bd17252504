/*
 * Hosts fragments: at startup it shows the email-code fragment with the intent's extras, and
 * loadFragment lets callers swap in another fragment.
 */
package com.ixmevex.kiker.page.pay;

import android.os.Bundle;

import com.ixmevex.kiker.baseui.BaseFragmentActivity;
import com.ixmevex.kiker.page.login.ChangePwdGetEmailCodeFragment;

public class PayActivity extends BaseFragmentActivity {

    @Override
    public void initView(Bundle savedInstanceState) {
        Bundle data = getIntent().getExtras();
        // Without extras no fragment is set here, so nothing is shown until loadFragment is
        // called.
        if (data != null) {
            setFragment(ChangePwdGetEmailCodeFragment.class, data);
        }
    }

    public void loadFragment(Class<?> fragment, Bundle args) {
        setFragment(fragment, args);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
