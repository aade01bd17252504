package com.ixmevex.kiker.baseui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.page.common.VipActivity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

/**
 * Base for every screen: inflates getRootLayoutId(), then runs initView, and offers the same
 * helpers BaseFragment offers to fragments (view lookup, launching, toasts, the loading dialog and
 * the VIP / popularize checks of the signed-in user).
 */
public abstract class BaseActivity extends AppCompatActivity {
    /** Click source that means "boost": isVip then checks the boosts left and opens the boost shop. */
    public static final int SOURCE_POPULARIZE = 1;
    /** A boost keeps the profile on top for 24 hours from the moment it was used. */
    private static final long BOOST_DURATION_MS = 24L * 60 * 60 * 1000;

    public String TAG = getClass().getSimpleName();
    private final SparseArray<View> mViews = new SparseArray<>();

    public abstract int getRootLayoutId();

    public void initView(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate");
        setContentView(getRootLayoutId());
        initView(savedInstanceState);
        registerBroadcasts();
    }

    @Override
    protected void onDestroy() {
        unregisterBroadcasts();
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }

    protected void registerBroadcasts() {
    }

    protected void unregisterBroadcasts() {
    }

    public BaseActivity getActivity() {
        return this;
    }

    /**
     * Views are looked up once per id and cached; an ImageView gets the press effect on its first
     * lookup, as in BaseFragment.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T bind(int id) {
        View view = mViews.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view instanceof ImageView) {
                ImageUtils.buttonEffect(view);
            }
            if (view != null) {
                mViews.put(id, view);
            }
        }
        return (T) view;
    }

    public void initListener(View.OnClickListener onClickListener, View... views) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(onClickListener);
            }
        }
    }

    public void lunchActivity(Class<?> clazz) {
        lunchActivity(clazz, null, -1);
    }

    public void lunchActivity(Class<?> clazz, Bundle bundle) {
        lunchActivity(clazz, bundle, -1);
    }

    /**
     * @param intFlag intent flags (setFlags), e.g. Intent.FLAG_ACTIVITY_CLEAR_TOP
     */
    public void lunchActivity(Class<?> clazz, int intFlag) {
        lunchActivity(clazz, null, intFlag);
    }

    /**
     * @param intFlag flags to set, -1 for none
     */
    public void lunchActivity(Class<?> clazz, Bundle bundle, int intFlag) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (intFlag != -1) {
            intent.setFlags(intFlag);
        }
        startActivity(intent);
    }

    public void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /** Shows the shared loading dialog (it replaces any loading dialog already open). */
    public void showIosDialog() {
        if (!isFinishing()) {
            LoadingDialogManager.createLoadingDialog(this);
        }
    }

    public void closeIosDialog() {
        LoadingDialogManager.closeDialog();
    }

    public void closeDialog() {
        LoadingDialogManager.closeDialog();
    }

    public boolean isVip(boolean showPrompt) {
        return isVip(showPrompt, -1);
    }

    /**
     * VIP check of the signed-in user (UserInfo.ispay != 0). With clickSource SOURCE_POPULARIZE the
     * action being gated is using a boost, so the check is that boosts are left (boostnum > 0).
     * When the check fails and showPrompt is set, VipActivity is opened instead, in boost mode for
     * SOURCE_POPULARIZE (its GROUPKD_KEY extra carries the click source).
     */
    public boolean isVip(boolean showPrompt, int clickSource) {
        UserInfo user = SPUtil.getUserInfo();
        boolean valid = user != null
                && (clickSource == SOURCE_POPULARIZE ? user.boostnum > 0 : user.ispay != 0);
        if (!valid && showPrompt) {
            openVipPage(clickSource);
        }
        return valid;
    }

    public boolean isPopularized(boolean showPrompt) {
        return isPopularized(showPrompt, null);
    }

    /**
     * True while a boost is running (used less than 24 h ago, time kept by PopularizeFragment in
     * SPUtil's boost time) or while boosts are left to use: both are handled on the popularize
     * page. Otherwise, with showPrompt, the boost shop (VipActivity in boost mode) is opened.
     *
     * @param from where the request comes from, only logged
     */
    public boolean isPopularized(boolean showPrompt, String from) {
        UserInfo user = SPUtil.getUserInfo();
        boolean valid = isBoostRunning() || (user != null && user.boostnum > 0);
        Logger.i(TAG, "isPopularized from " + from + ": " + valid);
        if (!valid && showPrompt) {
            openVipPage(SOURCE_POPULARIZE);
        }
        return valid;
    }

    private static boolean isBoostRunning() {
        String boostTime = SPUtil.getBootTime();
        if (TextUtils.isEmpty(boostTime)) {
            return false;
        }
        try {
            long elapsed = System.currentTimeMillis() - Long.parseLong(boostTime);
            return elapsed >= 0 && elapsed < BOOST_DURATION_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void openVipPage(int clickSource) {
        // VipActivity reads its extras unconditionally, so a bundle is always sent.
        Bundle bundle = new Bundle();
        bundle.putInt(Constants.GROUPKD_KEY, clickSource);
        lunchActivity(VipActivity.class, bundle);
    }

    /**
     * Dark status bar text when IsBlack (API 23+), light text otherwise.
     */
    public static void setStatusTextColor(boolean IsBlack, Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (IsBlack) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Returns the fragment already added under the class name as tag, or a new instance of clazz
     * with the bundle as its arguments.
     */
    public static Fragment getFragmentByTag(FragmentActivity activity, Bundle bundle, Class<?> clazz) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(clazz.getName());
        if (fragment == null) {
            fragment = fm.getFragmentFactory().instantiate(clazz.getClassLoader(), clazz.getName());
            fragment.setArguments(bundle);
        }
        return fragment;
    }
}
