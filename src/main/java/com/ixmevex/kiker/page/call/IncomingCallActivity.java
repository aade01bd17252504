/*
 * Shows the ringing screen for an incoming video call and turns the user's choice into an accept
 * or a reject on the current CallSession. lunchIncoming starts vibration when the phone is in
 * vibrate-only mode and opens the activity with the caller's id, name and picture. initCall fills
 * the screen from those extras, then from a cached profile read in the background, then from a
 * fresh profile request, each step overwriting the last through updateInfo. A locally broadcast
 * change to idle closes the screen and records a missed call unless the user already rejected. The
 * insertCallLog flag, set on reject, is the state the buttons and the receiver share so a call
 * gets one log entry.
 */
package com.ixmevex.kiker.page.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.model.call.CallModel;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.skyfishjy.library.RippleBackground;
import com.dalromex.api.CallSession;
import com.dalromex.api.MediaManger;
import com.dalromex.api.MessagingApi;

public class IncomingCallActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static so that lunchIncoming, which runs before any instance exists, and the buttons and
     * onDestroy all act on the same vibrator; startVibrate cancels any previous one first.
     */
    private static Vibrator vibrator;
    RippleBackground rippleBackground;
    ImageView ivCallIcon;
    TextView tvCallName;
    ImageView btReject;
    ImageView btAccept;
    String fromName = "";
    String iconUrl;
    String callFromId;
    /**
     * True once the reject button has written a call-log entry; the status receiver checks it so
     * it does not also log a missed call.
     */
    boolean insertCallLog = false;

    /**
     * 接听电话
     */
    public static void lunchIncoming(Context context, String callFrom, String name, String iconUrl) {

        notifyCallIncomingPlayVibrator();

        // 拉起incoming call activity
        Intent newIntent = new Intent(context, IncomingCallActivity.class);
        // NEW_TASK lets this start from a non-activity context such as the application; SINGLE_TOP
        // makes a new launch while this screen is on top arrive in onNewIntent instead of stacking
        // a second screen.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("callerId", callFrom);
        newIntent.putExtra("name", name);
        newIntent.putExtra("iconUrl", iconUrl);
        context.startActivity(newIntent);
    }

    private static void notifyCallIncomingPlayVibrator() {
        Context context = App.getInstance();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_VIBRATE starts vibration here; every other ringer mode falls through to
        // the empty default.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:// 仅震动模式下震动
                startVibrate();
                break;
            default:
        }
    }



    private static void startVibrate() {
        stopVibrate();
        vibrator = (Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Pattern {1000, 1000} with repeat index 0: wait one second, vibrate one second, then
            // loop from the start until stopVibrate calls cancel().
            vibrator.vibrate(new long[]{1000L, 1000L}, 0);
        }
    }



    private static void stopVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "incoming call from the onNewIntent");
        // Refreshes caller id, name and picture from the new intent, going through the same checks
        // as the first launch.
        initCall(intent);

    }

    private BroadcastReceiver callStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallSession callSession = (CallSession) intent.getSerializableExtra("call_session");
            int newStatus = callSession.callState;
            String from = callSession.callerUserId;
            Log.i(TAG, "callStatusChangedReceive newStatus :  " + newStatus + " from  =" + from + ";callType:" + callSession.type);
            // Once a button or an earlier broadcast has called finish(), later status changes are
            // ignored, so the finish and the log entry are not repeated.
            if (isFinishing()) {
                return;
            }

            // Only STATUS_IDLE is handled; other states leave the ringing screen as it is.
            switch (newStatus) {
                case CallSession.STATUS_IDLE:

                    // Idle without a prior reject means the call ended before it was answered, so
                    // it is logged as a missed call with a duration of 0.
                    if (!insertCallLog) {
                        //来电方未接通，挂断后需要将通话时常重置为0
                        MediaManger.getInstance(IncomingCallActivity.this).stopAlarmRing();
                        if (callFromId != null) {
                            MessagingApi.insertVoipCallLogMessage(callFromId, callFromId, SPUtil.getUserID(), 0, CallSession.TYPE_VIDEO, "miss_call", 1, false);
                        }
                    }
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so status events reach the screen for its
        // whole life, including while it is not in front.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(callStatusChangedReceiver, new IntentFilter(CallSession.EVENT_CALL_STATUS_CHANGE));

        // All versions turn the screen on, dismiss the keyguard and show above the lock screen so
        // the call can be answered from a locked phone; KitKat and later also make the status and
        // navigation bars translucent.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED :
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        getWindow().addFlags(flags);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_incoming_call;
    }

    @Override
    public void initView(Bundle bundle) {
        rippleBackground = bind(R.id.ripple_content);
        ivCallIcon = bind(R.id.ivCallPhoto);
        tvCallName = bind(R.id.tvCallName);
        btReject = bind(R.id.btReject);
        btAccept = bind(R.id.btAccept);

        initCall(getIntent());
        rippleBackground.startRippleAnimation();
        //设置点击侦听
        initListener(this, btAccept, btReject);
    }

    private void initCall(Intent intent) {
        callFromId = intent.getStringExtra("callerId");
        // Without a caller id there is nothing to answer, so ringing stops and the screen closes
        // before any view is filled.
        if (callFromId == null) {
            Log.i(TAG, "the call session is null.");
            MediaManger.getInstance(this).stopAlarmRing();
            finish();
            return;
        }
        iconUrl = intent.getStringExtra("iconUrl");
        fromName = intent.getStringExtra("name");
        Log.i(TAG, "call from == " + callFromId);
        // 更新ui数据
        updateInfo(iconUrl, fromName);
        loadCacheData(callFromId);
        viewProfile(callFromId);
    }

    private void updateInfo(String iconUrl, String fromName) {
        // Kept in the fields so the accept button forwards the latest name and picture to
        // VideoCallActivity.
        this.iconUrl = iconUrl;
        this.fromName = fromName;
        ImageUtils.loadCircleImage(this, ivCallIcon, iconUrl, R.mipmap.default_head);
        tvCallName.setText(fromName);
        MessagingApi.updateConversationInfo(callFromId, fromName, iconUrl);
    }

    protected void viewProfile(String viewUserId) {
        ApiManager.getInstance().viewUserProfile(this, viewUserId, data -> {
            closeIosDialog();
            if (data.success) {
                Gson gson = new Gson();
                UserInfo viewedUser = gson.fromJson(data.data.toString(), UserInfo.class);
                // Cached under the id plus "_cache_user_detail", e.g. "42_cache_user_detail" for
                // id 42, the same key loadCacheData reads on the next call from that user.
                ACache.get(getActivity()).put(viewedUser.getId() + "_cache_user_detail", new Gson().toJson(viewedUser));
                updateInfo(viewedUser.getIcon_url(), viewedUser.getNickname());
            }
        });
    }

    protected void loadCacheData(String userId) {
        AsyncTaskUtils.doAsync(() -> {
            // Runs in the background block; a missing or empty entry returns null, which the
            // result block skips, so the extras stay on screen.
            String userDetailData = ACache.get(getActivity()).getAsString(userId + "_cache_user_detail");
            if (TextUtils.isEmpty(userDetailData)) {
                return null;
            }
            Gson gson = new Gson();
            return gson.fromJson(userDetailData, UserInfo.class);
        }, data -> {
            if (data != null) {
                updateInfo(data.getIcon_url(), data.getNickname());
            }
        }, e -> {
            e.printStackTrace();
            Logger.e(TAG, "loadUserDetailCacheDataError:" + Log.getStackTraceString(e));

        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btReject: // 拒绝
                // Vibration and ringtone stop first on both buttons, so they end even when no call
                // session exists.
                stopVibrate();
                MediaManger.getInstance(IncomingCallActivity.this).stopAlarmRing();
                CallSession callSession = CallModel.getInstance().getCallSession();
                if (callSession != null) {
                    callSession.terminate();
                    // Marks this call as already logged as rejected, so an idle status received
                    // afterwards does not add a missed-call entry too.
                    insertCallLog = true;
                    MessagingApi.insertVoipCallLogMessage(callFromId, callFromId, SPUtil.getUserID(), 0, CallSession.TYPE_VIDEO, "reject_call", 1, false);
                }
                finish();
                break;
            case R.id.btAccept:// 接受
                stopVibrate();
                MediaManger.getInstance(IncomingCallActivity.this).stopAlarmRing();
                callSession = CallModel.getInstance().getCallSession();
                if (callSession != null) {
                    Bundle data = new Bundle();
                    data.putBoolean("incoming", true);
                    data.putString("callUserId", callFromId);
                    data.putString("name", fromName);
                    data.putString("iconUrl", iconUrl);
                    // The video screen is started before accept() is sent, carrying incoming=true
                    // and the caller's details; with no session neither happens and the screen
                    // just closes.
                    lunchActivity(VideoCallActivity.class, data);
                    callSession.accept();
                }
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopVibrate();
        // Stops the animation started in initView and drops the receiver registered in onCreate.
        rippleBackground.stopRippleAnimation();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callStatusChangedReceiver);
    }

    /**
     * Back is ignored, which leaves closing the screen to the buttons and to call-status changes.
     */
    @Override
    public void onBackPressed() {

    }
}
