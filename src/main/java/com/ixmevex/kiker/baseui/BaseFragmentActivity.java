/*
 * Hosts one BaseFragment at a time in R.id.main_fragment_container, swapping it in with a slide
 * animation and keeping a reference for getFragment.
 */
package com.ixmevex.kiker.baseui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixmevex.kiker.R;

public abstract class BaseFragmentActivity extends BaseActivity {
    /**
     * Latest fragment passed to replace; it is set before the transaction commits.
     */
    private BaseFragment mFragment;

    public BaseFragment getFragment() {
        return mFragment;
    }

    public Fragment setFragment(Class<?> clazz, Bundle bundle) {
        FragmentManager fMgr = getSupportFragmentManager();
        FragmentTransaction transaction = fMgr.beginTransaction();
        // The result must be a BaseFragment or the cast throws.
        mFragment = (BaseFragment) getFragmentByTag(this, bundle, clazz);
        // animations apply only to operations added after them
        transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
        // make the transaction
        transaction.replace(R.id.main_fragment_container, this.mFragment, clazz.getName());
        // commit is asynchronous, so the returned fragment may not be attached yet.
        transaction.commit();
        return mFragment;
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.main_fragment_container;
    }
}
