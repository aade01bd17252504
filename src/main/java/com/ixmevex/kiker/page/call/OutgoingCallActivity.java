/*
 * Shows the dialing screen for an outgoing video call, starts the call and hands over to
 * VideoCallActivity once the other side answers. lunchOutgoing checks that the user is a VIP,
 * records the callee's name and picture for the conversation, and opens the activity. initCall
 * then starts the CallSession and plays local early media while waiting. A local call-status
 * broadcast drives the rest: connected opens the video screen and idle closes this one. The cancel
 * button and the receiver share insertCallLog so that a cancelled call gets one "cancel_call"
 * entry.
 */
package com.ixmevex.kiker.page.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.model.call.CallModel;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.MessageUtils;
import com.ixmevex.kiker.utils.SPUtil;
import com.skyfishjy.library.RippleBackground;
import com.dalromex.api.CallSession;
import com.dalromex.api.MediaManger;
import com.dalromex.api.MessagingApi;

public class OutgoingCallActivity extends BaseActivity implements View.OnClickListener {

    RippleBackground rippleBackground;
    ImageView ivCallIcon;
    TextView tvCallName;
    ImageView btCancel;
    /**
     * True once the cancel button has written its log entry; the receiver checks it before writing
     * its own.
     */
    boolean insertCallLog = false;
    String iconUrl;
    String calleeId;
    String calleeName;

    /**
     * 拨打电话
     */
    public static void lunchOutgoing(Context context, String conversationId, String name, String iconUrl) {

        // The context must be a BaseActivity or this cast throws ClassCastException; when
        // isVip(true) returns false nothing is started.
        if (!(((BaseActivity) context).isVip(true))) {
            return;
        }
        // 拉起outgoing call activity
        Intent newIntent = new Intent(context, OutgoingCallActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.putExtra("calleeId", conversationId);
        newIntent.putExtra("name", name);
        newIntent.putExtra("iconUrl", iconUrl);
        MessagingApi.updateConversationInfo(conversationId, name, iconUrl);
        context.startActivity(newIntent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A repeated launch while this screen is on top reads the new extras and goes through
        // initCall again.
        initCall(intent);

    }

    private BroadcastReceiver callStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallSession callSession = (CallSession) intent.getSerializableExtra("call_session");
            int newStatus = callSession.callState;
            String from = callSession.callerUserId;
            Log.i(TAG, "callStatusChangedReceive newStatus :  " + newStatus + " from  =" + from + ";callType:" + callSession.type);
            // After finish() later status changes are dropped, so the video screen is launched and
            // the log is written at most once per screen.
            if (isFinishing()) {
                return;
            }

            switch (newStatus) {
                case CallSession.STATUS_IDLE:
                    // Idle with no cancel click means the call ended without being connected, so
                    // it is logged as "cancel_call" with this user as caller and a duration of 0.
                    if (!insertCallLog) {
                        MediaManger.getInstance(OutgoingCallActivity.this).stopLocalEarlyMedia();
                        Log.i(TAG, "not connected when hangup , just set the during to 0");
                        MessagingApi.insertVoipCallLogMessage(calleeId, SPUtil.getUserID(), calleeId, 0, CallSession.TYPE_VIDEO, "cancel_call", 1, false);
                    }
                    finish();
                    break;
                // Connected: one short vibration, early media stops, and VideoCallActivity opens
                // with incoming=false before this screen closes.
                case CallSession.STATUS_CONNECTED:
                    MessageUtils.playCallVibratorOneTime();
                    MediaManger.getInstance(OutgoingCallActivity.this).stopLocalEarlyMedia();
                    // 更新ui界面 进入接听流程
                    Bundle data = new Bundle();
                    data.putBoolean("incoming", false);
                    data.putString("callUserId", calleeId);
                    data.putString("name", calleeName);
                    data.putString("iconUrl", iconUrl);
                    lunchActivity(VideoCallActivity.class, data);
                    finish();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so connected and idle events are received
        // for the whole life of the screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(callStatusChangedReceiver, new IntentFilter(CallSession.EVENT_CALL_STATUS_CHANGE));

        // All versions turn the screen on, dismiss the keyguard and show above the lock screen;
        // KitKat and later also make the status and navigation bars translucent.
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
        return R.layout.activity_outgoing_call;
    }

    @Override
    public void initView(Bundle bundle) {
        rippleBackground = bind(R.id.ripple_content);
        ivCallIcon = bind(R.id.ivCallPhoto);
        tvCallName = bind(R.id.tvCallName);
        btCancel = bind(R.id.btCancel);

        initCall(getIntent());
        rippleBackground.startRippleAnimation();
        //设置点击侦听
        initListener(this, btCancel);
    }

    private void initCall(Intent intent) {
        calleeId = intent.getStringExtra("calleeId");
        iconUrl = intent.getStringExtra("iconUrl");
        calleeName = intent.getStringExtra("name");

        // The call is started here; a null session means it could not be placed, so early media is
        // stopped and the screen closes before the view is filled.
        CallSession callSession = CallModel.getInstance().startCall(calleeId);
        if (callSession == null) {
            Log.i(TAG, "the call session is null.");
            MediaManger.getInstance(this).stopLocalEarlyMedia();
            finish();
            return;
        } else {
            // Early media plays only after a session exists and is stopped again on cancel, on
            // connect and on idle.
            MediaManger.getInstance(this).playLocalEarlyMedia();
        }

        ImageUtils.loadCircleImage(this, ivCallIcon, iconUrl, R.mipmap.default_head);
        tvCallName.setText(calleeName);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btCancel: // 取消通话 需要结束监听,插入通话消息,挂断电话
                MediaManger.getInstance(OutgoingCallActivity.this).stopLocalEarlyMedia();
                // Set before terminate, so an idle broadcast arriving after it finds the flag and
                // skips its own entry; the log below is written even when no session exists.
                insertCallLog = true;
                CallSession callSession = CallModel.getInstance().getCallSession();
                if (callSession != null) {
                    callSession.terminate();
                }
                MessagingApi.insertVoipCallLogMessage(calleeId, SPUtil.getUserID(), calleeId, 0, CallSession.TYPE_VIDEO, "cancel_call", 1, false);
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the animation started in initView and drops the receiver registered in onCreate.
        rippleBackground.stopRippleAnimation();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callStatusChangedReceiver);
    }

    /**
     * Back is ignored, which leaves closing the screen to the cancel button and to call-status
     * changes.
     */
    @Override
    public void onBackPressed() {

    }
}
