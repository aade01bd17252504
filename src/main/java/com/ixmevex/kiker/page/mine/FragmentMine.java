/*
 * Builds the user's own profile tab. initView binds the header views and wires each row to open a
 * page, mostly CommonActivity with a page constant under Constants.DATA_KEY. updateUserInfoChanged
 * draws the header and the verification row from the UserInfo cached in SPUtil. It runs once in
 * initView and again whenever the EVENT_PROFILE_INFO_CHANGED local broadcast arrives.
 * getUserProfile then asks the server for the profile, writes it into the SPUtil cache and reloads
 * the userInfo field, and separately fills the three counter rows from countall.
 */
package com.ixmevex.kiker.page.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.widget.CircleIconTextBtn;
import com.ixmevex.kiker.baseui.widget.SettingItemView;
import com.ixmevex.kiker.baseui.widget.SexAgeLabel;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.common.CommonActivity;
import com.ixmevex.kiker.page.setting.BlockListActivity;
import com.ixmevex.kiker.page.setting.SettingActivity;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONObject;

public class FragmentMine extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity, captured in onAttach; the cast throws ClassCastException if the fragment is
     * attached to anything other than a BaseActivity.
     */
    BaseActivity baseActivity;
    ImageView head;
    TextView userName;
    SexAgeLabel sexAgeLabel;

    /**
     * Counter rows filled by the countall callback in getUserProfile; they must be bound in
     * initView before that request answers.
     */
    SettingItemView likeMe;
    SettingItemView lookMe;
    SettingItemView match;
    
    /**
     * Profile read by the click handlers; both updateUserInfoChanged and getUserProfile replace it
     * from the SPUtil cache, so it holds whichever of the two ran last.
     */
    private UserInfo userInfo;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void create(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.create(inflater, container, savedInstanceState);
    }

    @Override
    public void initView( Bundle savedInstanceState) {
        head = bind(R.id.mine_head);
        userName = bind(R.id.mine_name);
        sexAgeLabel = bind(R.id.mine_sexage);
        // Environment badge: TEST shows the label with its layout text, DEV shows it and overrides
        // the text, and any other environment leaves it as the layout defines.
        if(ApiManager.getInstance().getEnvType() == ApiManager.EnvType.TEST){
            bind(R.id.stage_label).setVisibility(View.VISIBLE);
        }else if(ApiManager.getInstance().getEnvType() == ApiManager.EnvType.DEV){
            bind(R.id.stage_label).setVisibility(View.VISIBLE);
            ((TextView) bind(R.id.stage_label)).setText("Dev Environment");
        }

        bind(R.id.setting_btn).setOnClickListener(v -> lunchActivity(SettingActivity.class));
        
        // All of these rows launch CommonActivity, so the int stored under Constants.DATA_KEY is
        // the only thing that tells their pages apart.
        bind(R.id.setting_item_coins).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_TOP_UP);
            lunchActivity(CommonActivity.class, bundle);
        });
        
        likeMe = bind(R.id.setting_item_who_like_me);
        likeMe.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_WHO_LIKE_ME);
            lunchActivity(CommonActivity.class, bundle);
        });
        
        lookMe = bind(R.id.setting_item_who_look_me);
        lookMe.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_WHO_LOOK_ME);
            lunchActivity(CommonActivity.class, bundle);
        });
        
        match = bind(R.id.setting_item_matches);
        match.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_MATCHES);
            lunchActivity(CommonActivity.class, bundle);
        });
        
        bind(R.id.setting_item_block).setOnClickListener(v -> lunchActivity(BlockListActivity.class));

        bind(R.id.setting_item_moments).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_MOMENT);
            lunchActivity(CommonActivity.class, bundle);
        });
        
        bind(R.id.mine_upload_photo).setOnClickListener(v -> {
            lunchActivity(UploadProfilePhotosActivity.class);
        });
        
        bind(R.id.edit_btn).setOnClickListener(v -> {
            lunchActivity(EditProfileActivity.class);
        });
        
        // Opens the popularize page only when isPopularized(true) returns true.
        bind(R.id.mine_popular).setOnClickListener(v -> {
            if(isPopularized(true)){
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_POPULARIZE);
                lunchActivity(CommonActivity.class, bundle);
            }
        });
        
        // The membership look is chosen once here from isVip(false). Premium hides vip_btn and
        // shows vip_tag with an amber title. Standard hides vip_tag, applies the press effect to
        // vip_btn and shows it with a dark title. Nothing else in this class redraws it.
        CircleIconTextBtn membership = bind(R.id.mine_standard);
        if(isVip(false)){
            bind(R.id.vip_tag).setVisibility(View.VISIBLE);
            bind(R.id.vip_btn).setVisibility(View.GONE);

            membership.setTitle("Premium Member");
            membership.setTextColor(Color.parseColor("#FFFFAF00"));
        }else{
            bind(R.id.vip_tag).setVisibility(View.GONE);
            ImageUtils.buttonEffect(bind(R.id.vip_btn));
            bind(R.id.vip_btn).setVisibility(View.VISIBLE);

            membership.setTitle("Standard Member");
            membership.setTextColor(Color.parseColor("#FF203152"));
        }
        
        // Both vip_btn and the membership row call isVip(true); only the row also shows the
        // already-premium dialog when it returns true.
        bind(R.id.vip_btn).setOnClickListener(v -> isVip(true));
        
        bind(R.id.mine_standard).setOnClickListener(v -> {
            if(isVip(true)){
                new AlertDialog.Builder(getActivity())
                        .setTitle("Premium")
                        .setMessage("You're already our premium member, please enjoy.")
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), null)
                        .create()
                        .show();
            }
        });
        
        // Routes by iscertify: 0 or 3 opens the verify-photo page and 1 opens the pending page.
        // Every other value, including 2, only shows the verified dialog. Example: iscertify 3
        // after a failed check lets the user submit again.
        bind(R.id.verify_item).setOnClickListener(v -> {
            if(userInfo.iscertify == 0 || userInfo.iscertify == 3){
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_VERIFY_PHOTO);
                lunchActivity(CommonActivity.class, bundle);
            }else if(userInfo.iscertify == 1){
                Bundle bundle = new Bundle();
                bundle.putInt(Constants.DATA_KEY, CommonActivity.PAGE_PENDING_PAGE);
                lunchActivity(CommonActivity.class, bundle);
            }else{
                DialogManager.showOkDialog(getActivity(), "Verified Success", null, null);
            }
        });
        
        // Draws the cached profile first, so userInfo is set before its id is used for the server
        // request on the next line.
        updateUserInfoChanged();
        getUserProfile("" + userInfo.getId());

    }

    @Override
    protected void registerBroadcasts() {
        super.registerBroadcasts();
        // Registers on the local broadcast manager; unregisterBroadcasts removes the same receiver
        // instance, so the field must not be replaced between the two calls.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mProfileChangedReceiver,
                new IntentFilter(Constants.EVENT_PROFILE_INFO_CHANGED));
    }

    @Override
    protected void unregisterBroadcasts() {
        super.unregisterBroadcasts();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProfileChangedReceiver);
    }

    /**
     * Redraws from the SPUtil cache on each profile-changed event; it reads no extras from the
     * intent.
     */
    private BroadcastReceiver mProfileChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //更新用户信息
            updateUserInfoChanged();
        }
    };

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_mine;
    }

    /**
     * Starts two independent requests whose callbacks may finish in either order. The profile
     * callback only refreshes the cache and the userInfo field; it does not redraw the header
     * views itself.
     */
    public void getUserProfile(String userId) {
        ApiManager.getInstance().viewUserProfile(getActivity(), userId, data -> {
            if (data.success) {
                // Parses into a new object, stores it, then reads it back, so the field holds what
                // the cache returns rather than the parsed instance.
                userInfo = new Gson().fromJson(data.data.toString(), UserInfo.class);
                SPUtil.saveUserInfo(userInfo);
                userInfo = SPUtil.getUserInfo();
            }
        });

        ApiManager.getInstance().countall(getActivity(), data -> {
            if (data.success) {
                // optInt returns 0 for a missing or non-numeric key, so an absent count shows as
                // "0" instead of failing.
                JSONObject obj = (JSONObject) data.data;
                try {
                    likeMe.setContent("" + obj.optInt("likeme"));
                    lookMe.setContent("" + obj.optInt("lookeme"));
                    match.setContent("" + obj.optInt("likemeall"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reloads userInfo from SPUtil and pushes name, gender and age, address, avatar and
     * verification state into the views. It needs the views bound in initView, since it
     * dereferences userName and sexAgeLabel directly.
     */
    private void updateUserInfoChanged() {
        userInfo = SPUtil.getUserInfo();
        //头像、姓名、年龄数据更新
        userName.setText(userInfo.getNickname());
        sexAgeLabel.setSexFlag(userInfo.getGender());
        sexAgeLabel.setAge(userInfo.getAge());
        sexAgeLabel.setVisibility(View.GONE);
        
        ((TextView)bind(R.id.location_address)).setText("" + userInfo.getAddress());
        // Along with the icon URL, passes a default image resource derived from the user id and
        // the nickname.
        ImageUtils.loadThumbnail(mContext, head, userInfo.getIcon_url(), ImageUtils.getDefaultContactImageResource("" + userInfo.getId()), userInfo.getNickname());

        //实名认证状态更新
        SettingItemView verifyItem = bind(R.id.verify_item);
        // 2 means verified and clears the status. 3 and 1 set a colored status. For any other value
        // the content is left as it was, since nothing resets it.
        if (userInfo.iscertify == 2) {
            verifyItem.setTitle("Profile Verified");
            ((TextView) verifyItem.findViewById(R.id.setting_item_content)).setText("");
            bind(R.id.verify_label).setVisibility(View.VISIBLE);
        } else {
            if (userInfo.iscertify == 3) {
                verifyItem.setContentWithColor("Verification failed", Color.parseColor("#FA1C18"));
            } else if (userInfo.iscertify == 1) {
                verifyItem.setContentWithColor("Pending approval", Color.parseColor("#FFC900"));
            }
            bind(R.id.verify_label).setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

}
