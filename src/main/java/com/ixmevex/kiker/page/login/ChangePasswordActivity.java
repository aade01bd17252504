/*
 * Hosts the password-change flow in a single fragment slot. signFragment tracks whichever
 * SignBaseFragment setFragment placed last, and back presses and key events are forwarded to it.
 * Fragments change screens by calling loadPasswordFragment, which replaces the tracked fragment so
 * that later events reach the new screen.
 */
package com.ixmevex.kiker.page.login;

import android.os.Bundle;
import android.view.KeyEvent;

import com.ixmevex.kiker.baseui.BaseFragmentActivity;

public class ChangePasswordActivity extends BaseFragmentActivity {
    public String email;
    public String password;
    public SignBaseFragment signFragment;

    @Override
    public void onBackPressed() {
        // The current fragment decides what back means, such as finishing, logging out or
        // returning to an earlier screen.
        if (signFragment != null) {
            signFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void initView(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
          // The first fragment is set only when extras are present; otherwise signFragment stays
          // null and back simply closes the activity.
          signFragment= (SignBaseFragment) setFragment(ChangePwdGetEmailCodeFragment.class, bundle);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the email-code screen receives key events; super.onKeyDown still runs in every
        // case.
        if (signFragment instanceof ChangePwdGetEmailCodeFragment) {
            ((ChangePwdGetEmailCodeFragment) signFragment).onKeyDown(keyCode,event);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void loadPasswordFragment(Class<?> clazz, Bundle bundle) {
       // Called by fragments, for example ChangePwdResetFragment on back, to swap screens; the
       // returned fragment becomes the new target for back and key events.
       signFragment= (SignBaseFragment) setFragment(clazz, bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
