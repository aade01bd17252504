/*
 * Base fragment that inflates its layout once per retained instance, reuses that view when the
 * view is recreated, and caches child lookups by id. onCreate retains the instance and registers
 * broadcasts. onCreateView restores any saved bundle, inflates through create(), then calls the
 * subclass's initView. onDestroyView and onSaveInstanceState store the subclass's onSaveState
 * bundle under a key built from the fragment tag, and onCreateView and onActivityCreated read it
 * back. A PromptView wrapper for loading, empty, error and content states is built on the first
 * show call, and checkPermission maps a type string to runtime permission checks and requests.
 */
package com.ixmevex.kiker.baseui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.widget.PromptView;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;

public abstract class BaseFragment extends Fragment implements IDelegate {
    /**
     * Starts as "RxViewProxy" and becomes the subclass's simple class name in onCreateView, so log
     * lines written before that, including the one in create, use the initial value.
     */
    public String TAG = "RxViewProxy";
    /**
     * Set in onAttach and nulled in onDestroy; checkPermission and initPromptView dereference it,
     * so they must run between those two callbacks.
     */
    protected Activity mContext;
    /**
     * Last bundle collected by saveState or read back by restoreStateFromArguments; it is kept
     * between calls so a later save made while no view exists can still write it.
     */
    Bundle savedState;
    /**
     * Container passed to onCreateView; initPromptView adds the PromptView here when the whole
     * root view is wrapped.
     */
    public ViewGroup mParent;
    /**
     * Id of the child view to wrap with the PromptView; 0 wraps the whole root view. Set through
     * setReplaceId.
     */
    private int mResId = 0;
    private PromptView mPrompt;
    /**
     * Views found by bind, keyed by view id; cleared in onDestroyView.
     */
    protected SparseArray<View> mViews = new SparseArray<View>();
    /**
     * Inflated once and, because the instance is retained, kept after onDestroyView, so a later
     * onCreateView returns this same view.
     */
    protected View rootView = null;
    /**
     * -1 means no theme override when inflating.
     */
    private int themeStyleId = -1;

    /**
     * Delegates to the host, so the host activity must be a BaseActivity or the cast throws.
     */
    protected boolean isVip(boolean showPrompt, int clickSource) {
        return ((BaseActivity) getActivity()).isVip(showPrompt, clickSource);
    }

    protected boolean isVip(boolean showPrompt) {
        return isVip(showPrompt, -1);
    }

    protected boolean isPopularized(boolean showPrompt) {
        return ((BaseActivity) getActivity()).isPopularized(showPrompt);
    }

    public abstract int getRootLayoutId();

    protected boolean isActivityDestryed() {
        // True when detached from an activity or when the activity is finishing, so callers can
        // test it before touching the activity.
        return getActivity() == null || getActivity().isFinishing();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Empty hook; onHiddenChanged above does not call it, so it runs only where a subclass calls
     * it.
     */
    public void onHidden(boolean hidden) {

    }

    /**
     * Translucent status is cleared and system bar background drawing enabled so setStatusBarColor
     * takes effect. Only R.color.colorPrimary gets dark status bar text; any other color resource
     * gets the default light text.
     */
    protected void changeTheStatusBarColor(int colorRes) {
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(getActivity(), colorRes));
        setStatusTextColor(colorRes == R.color.colorPrimary, getActivity());
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, so either branch also clears other system
     * UI flags set earlier. Below API 23, IsBlack true changes nothing.
     */
    public static void setStatusTextColor(boolean IsBlack, Activity activity) {
        if (IsBlack) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)//6.0才用动态的方法
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * 设置了setRetainInstance(true)，配置修改时保留该Fragment实例
     *
     * @param savedInstanceState The last saved instace state of the Fragment,
     *                           or null if this is a freshly created Fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, which lets rootView, mViews and
        // savedState survive and lets onCreateView hand back the old view.
        setRetainInstance(true);  // 保存数据
        Logger.i(TAG, "onCreate");
        // Paired with unregisterBroadcasts in onDestroy, so receivers live as long as the instance
        // rather than the view.
        registerBroadcasts();
    } // end of onCreate method


    /**
     * 创建视图；rootView已存在时直接返回
     *
     * @param inflater Inflater to inflate the view with.
     * @param parent   The parent view this fragment is added to.
     * @param savedInstanceState The last saved instace state of the Fragment, or null if this is a freshly created Fragment.
     * @return 返回已加载好的布局
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // A retained instance comes back here with its old view; returning it skips inflation and
        // initView, so initView runs once per instance.
        if (this.rootView != null) {
            return this.rootView;
        }
        this.mParent = parent;
        // Restores with restoreNow true before inflation, so onRestoreState receives the saved
        // bundle before the root view exists.
        this.restoreStateFromArguments(savedInstanceState, true);
        this.create(inflater, parent, savedInstanceState);
        this.TAG = this.getClass().getSimpleName();
        this.initView(savedInstanceState);
        Logger.i(TAG, "onCreateView");
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.i(TAG, "onViewCreated");
    }

    /**
     * 当Fragment中的视图被移除时，调用
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 确保没有扔保持的参考到视图层次结构对象以防止内存泄漏
        this.saveStateToArguments(getArguments());
        // The views stay attached to the retained rootView; clearing only drops the cache, so bind
        // looks them up again.
        this.mViews.clear();
    }

    /**
     * @param context 目前context就是使用fragment的activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires an Activity host.
        this.mContext = (Activity) context;
        Logger.i(TAG, "onAttach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mContext = null;
        Logger.i(TAG, "onDestroy");
        this.unregisterBroadcasts();
    }

    /*******************************************************
     * loading 界面
     ******************************************************/
    public void showIosDialog() {
        // The dialog is one static instance shared by the whole app, so opening it here closes any
        // loading dialog opened elsewhere.
        LoadingDialogManager.createLoadingDialog(getActivity());
    }

    public void closeIosDialog() {
        LoadingDialogManager.closeDialog();
    }

    protected void settingConfigHasChanged() {
    }

    protected void registerBroadcasts() {
    }

    protected void unregisterBroadcasts() {
    }

    protected void lunchActivity(Class<?> clazz) {
        startActivity(new Intent(getActivity(), clazz));
    }

    protected void lunchActivity(Class<?> clazz, Bundle bundle) {
        // -1 means no intent flags.
        lunchActivity(clazz, bundle, -1);
    }

    /**
     * 启动Activity
     *
     * @param clazz   指定activity.class
     * @param bundle  bundle
     * @param intFlag 标识，-1 表示不设置
     */
    protected void lunchActivity(Class<?> clazz, Bundle bundle, int intFlag) {
        Intent intent = new Intent(getActivity(), clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // -1 is the only value that skips setFlags; 0 would still be passed to setFlags.
        if (-1 != intFlag) {
            intent.setFlags(intFlag);
        }
        startActivity(intent);
    }

    protected void lunchActivityForResult(Class<?> clazz, int requestCode, Bundle bundle) {
        Intent intent = new Intent(getActivity(), clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The result comes back to this fragment's onActivityResult with requestCode.
        startActivityForResult(intent, requestCode);
    }

    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int resId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    public <T extends View> T bind(int id) {
        return bindView(id);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T bindView(int id) {
        // The first lookup of an id searches the root view and stores the result; later calls
        // return the cached view. An id that is not found stores null, so it is searched again
        // next time.
        View view = this.mViews.get(id);
        if (view == null && getRootView() != null) {
            view = getRootView().findViewById(id);
            // The press effect is added only when an ImageView is first looked up after the cache
            // was last cleared, so repeated bind calls don't add it again.
            if (view instanceof ImageView) {
                ImageUtils.buttonEffect(view);
            }
            this.mViews.put(id, view);
        }
        return (T) view;
    }

    /**
     * Must be called before onCreateView to affect inflation, because the root view is inflated
     * only once.
     */
    protected void setThemeStyleId(int themeStyleId) {
        this.themeStyleId = themeStyleId;
    }

    @Override
    public void create(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (this.rootView == null) {
            // this is a fresh View
            if (themeStyleId != -1) {
                // The cloned inflater resolves theme attributes from the style; the style is also
                // applied, with force true, to the fragment context's theme so code reading
                // attributes from getContext() sees the same values.
                LayoutInflater localInflater = inflater.cloneInContext(
                        new ContextThemeWrapper(getActivity(), themeStyleId));
                getContext().getTheme().applyStyle(themeStyleId, true);
                this.rootView = localInflater.inflate(this.getRootLayoutId(), parent, false);
            } else {
                this.rootView = inflater.inflate(this.getRootLayoutId(), parent, false);
            }

            Logger.i(TAG, " create fragment rootView success");
        }
    }

    @Override
    public void initListener(View.OnClickListener onClickListener, int... views) {
        // A null array returns with no action. Each id must resolve to a view in the root view,
        // since bind returns null otherwise.
        if (views == null) {
            return;
        }
        for (int viewId : views) {
            bind(viewId).setOnClickListener(onClickListener);
        }
    }

    @Override
    public void initListener(View.OnClickListener onClickListener, View... views) {
        if (views == null) {
            return;
        }
        for (View v : views) {
            v.setOnClickListener(onClickListener);
        }
    }

    @Override
    public void initOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener, CompoundButton... views) {
        if (views == null) {
            return;
        }
        for (CompoundButton v : views) {
            v.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    public void goneView(View v) {
        v.setVisibility(View.GONE);
    }

    public void visibleView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    public void invisibleView(View v) {
        v.setVisibility(View.INVISIBLE);
    }


    /*******************************************************
     * state restore  method
     ******************************************************/

    /**
     * 没有可恢复的状态时调用onFirstTimeLaunched
     *
     * @param savedInstanceState The last saved instance state of the Fragment, or null if this is a freshly created Fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes restoreNow false: onCreateView handles delivery, so this call only checks whether
        // a saved bundle exists. Example: a fresh launch with no arguments returns false and
        // onFirstTimeLaunched runs.
        if (!restoreStateFromArguments(savedInstanceState, false)) {
            onFirstTimeLaunched();
        }

    }

    protected void onFirstTimeLaunched() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.saveStateToArguments(outState);
    }

    private void saveStateToArguments(Bundle outState) {
        // A null bundle, such as a fragment without arguments during onDestroyView, saves nothing.
        if (outState == null) return;
        // Collects fresh state only while a view exists; otherwise the previous savedState is
        // written again.
        if (this.getView() != null)
            savedState = saveState();
        if (savedState != null) {
            Logger.i(TAG, "savedState.......");
            // The key includes the fragment tag, e.g. tag "home" gives
            // "internalSavedViewState_fragment_home"; fragments that share a tag share the key.
            outState.putBundle("internalSavedViewState_fragment_" + this.getTag(),
                    savedState);
        }
    }

    private boolean restoreStateFromArguments(Bundle savedInstanceState, boolean restoreNow) {
        // Falls back to the arguments bundle, where onDestroyView stored the state, when the
        // system passes no saved state.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            Logger.i(TAG, "restore.......");
            savedState = savedInstanceState
                    .getBundle("internalSavedViewState_fragment_" + this.getTag());
            if (savedState != null) {
                if (restoreNow) {
                    restoreState();
                }
                // True means a bundle was found for this tag, even if restoreNow skipped
                // delivering it.
                return true;
            }
        } else {
            Logger.i(TAG, "restore.....but arguments is null..");
        }
        return false;
    }

    /**
     * 恢复已保存的视图状态时调用
     *
     * @param savedInstanceState
     */
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    private void restoreState() {
        if (savedState != null)
            onRestoreState(savedState);
    }

    /**
     * 保存视图状态时调用
     */
    protected void onSaveState(Bundle outState) {

    }

    private Bundle saveState() {
        Bundle state = new Bundle();
        // Subclasses fill the bundle in onSaveState; an empty bundle is still returned and stored.
        onSaveState(state);
        return state;
    }


    protected View getRootView() {
        // Falls back to the fragment's current view and caches it in rootView.
        if (this.rootView == null)
            this.rootView = getView();
        return this.rootView;
    }

    private void initPromptView() {
        mPrompt = new PromptView(mContext);
        // With mResId 0, the PromptView wraps the entire root and goes into mParent, the container
        // given to onCreateView.
        if (mResId == 0) {
            // 获取view布局参数
            ViewGroup.LayoutParams bindViewLP = getRootView()
                    .getLayoutParams();
            // 初始化PromptView
            mPrompt = new PromptView(mContext);

            // 将view从原父控件中移除
            mPrompt.setContent(getRootView());

            // 将PromptView增加至原父控件
            mParent.addView(mPrompt, bindViewLP);
        } else {
            // Otherwise the child with mResId is wrapped, and the PromptView is added to the root
            // view, which must be a ViewGroup for the cast.
            View mInflatedViewStub = bind(mResId);
            mPrompt.setContent(mInflatedViewStub);
            // 获取view布局参数
            ViewGroup.LayoutParams viewLp = mInflatedViewStub
                    .getLayoutParams();
            ((ViewGroup) getRootView()).addView(mPrompt, viewLp);
        }
    }


    public void showLoading() {
        // The PromptView is built once, on the first show call, so setReplaceId has to be called
        // before then.
        if (mPrompt == null) {
            initPromptView();
        }
        mPrompt.showLoading();
    }

    public void hideLoading() {
        // Does nothing until a show call has built the PromptView.
        if (mPrompt != null) mPrompt.hideLoading();
    }


    public void showEmpty() {
        if (mPrompt == null) {
            initPromptView();
        }
        mPrompt.showEmpty();
    }

    public void showError() {
        if (mPrompt == null) {
            initPromptView();
        }
        mPrompt.showError();
    }


    public void showContent() {
        if (mPrompt == null) {
            initPromptView();
        }
        mPrompt.showContent();
    }

    public void setReplaceId(int resId) {
        mResId = resId;
    }

    /**
     * @param type        type which type to check
     * @param requestCode to check in onRequestPermissionResult method
     * @return true if is has permission
     */
    public boolean checkPermission(String type, int requestCode) {
        // Returns true only when the permission is already granted; otherwise it starts an
        // asynchronous request through the host activity, and the answer arrives in that
        // activity's onRequestPermissionsResult with requestCode. type must not be null, since
        // switching on a null string throws.
        boolean isHasPermission = false;
        PackageManager pkManager = mContext.getPackageManager();
        String packName = mContext.getPackageName();
        int grantResult = -1;
        switch (type) {
            // No check is made here. grantResult stays -1, so "location" and unknown types always
            // return false.
            case "location":
                break;
            case "camera":
                // Only CAMERA is checked, but the request also asks for both storage permissions.
                grantResult = ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.CAMERA);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // no permission to camera
                    ActivityCompat.requestPermissions(mContext,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA,
                            }, requestCode);
                } else {
                    isHasPermission = true;
                }

                break;
            case "file":
                // Checks through the PackageManager for this package name rather than through the
                // context.
                grantResult = pkManager.checkPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, packName);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // no permission to file
                    ActivityCompat.requestPermissions(mContext,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            }, requestCode);
                } else {
                    isHasPermission = true;
                }

                break;
            case "video":
                grantResult = ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.CAMERA);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // no permission to camera
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                            Manifest.permission.CAMERA)) {
                        // we should explain why we need this permission
                        showToast(R.string.permissions_video_record_denied_tips);
                        Logger.i(TAG, "we should explain why we need this permission!");
                    } else {
                        ActivityCompat.requestPermissions(mContext,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.CAMERA,
                                }, requestCode);
                    }
                } else {
                    isHasPermission = true;
                    Logger.i(TAG, "video has the PERMISSION_GRANTED" + grantResult);
                }
                break;
            case "contact":
                grantResult = ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.READ_CONTACTS);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // no permission to CONTACTS
                    ActivityCompat.requestPermissions(mContext,
                            new String[]{
                                    Manifest.permission.READ_CONTACTS,
                            }, requestCode);
                } else {
                    isHasPermission = true;
                }
                break;
            case "write_contact":
                grantResult = pkManager.checkPermission(
                        Manifest.permission.WRITE_CONTACTS, packName);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // no permission to contact
                    ActivityCompat.requestPermissions(mContext,
                            new String[]{
                                    Manifest.permission.WRITE_CONTACTS,
                            }, requestCode);
                } else {
                    isHasPermission = true;
                }

                break;
            case "voice":
                grantResult = ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.RECORD_AUDIO);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    // no permission to voice
                    ActivityCompat.requestPermissions(mContext,
                            new String[]{
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, requestCode);
                } else {
                    isHasPermission = true;
                }
                break;
        }

        // Any case that stored a granted result returns true here as well; a denied or unset
        // result leaves the flag the switch set.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            isHasPermission = true;
        }

        return isHasPermission;
    }

    /**
     * Empty hook for subclasses.
     */
    public void showPermissionDialog(String type) {

    }
}
