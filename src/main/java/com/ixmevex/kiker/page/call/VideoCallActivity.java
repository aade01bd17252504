/*
 * Shows a video call full screen: the remote video fills the screen, the local preview sits in a
 * rounded inset box, and a CallControlFragment passes button presses back through the OnCallEvents
 * methods. Call state arrives as local broadcasts carrying a CallSession. A connected state sets
 * up the layout, the audio and the caller and callee ids, a video update lays the views out again,
 * and an idle state writes a call log entry and closes the screen. initView also runs
 * callConnected directly. The chronometer, both ids and the incoming flag are shared between the
 * connect path and the idle path, so the log only carries ids once callConnected has filled them.
 */
package com.ixmevex.kiker.page.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.common.DialogManager;
import com.ixmevex.kiker.model.call.CallModel;
import com.ixmevex.kiker.page.common.GiftDialogManager;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.dalromex.api.CallSession;
import com.dalromex.api.MessagingApi;

public class VideoCallActivity extends BaseActivity implements CallControlFragment.OnCallEvents {
    CallControlFragment callFragment;
    private Chronometer callTimer;
    private PercentFrameLayout local;
    private PercentFrameLayout remote;
    private long callStartedTimeMs = 0;
    private AudioManager audioManager;
    private String callerUserId;
    private String calleeUserId;
    /**
     * Read from the "incoming" extra in callConnected; it picks which id the session supplies and
     * how the idle broadcast writes the log.
     */
    boolean isIncomingCall = false;

    /**
     * The local preview box after connect starts at 67,72 and spans 30 by 25, so it ends at 97,97,
     * inside the 100 by 100 remote box that fills the screen.
     */
    private static final int LOCAL_X_CONNECTED = 67;
    private static final int LOCAL_Y_CONNECTED = 72;
    private static final int LOCAL_WIDTH_CONNECTED = 30;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;

    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_video_call;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        callTimer = findViewById(R.id.chronometer); //计时器
        local = findViewById(R.id.local_video_layout); //本地端
        remote = findViewById(R.id.remote_video_layout); //远程端
        // The control panel is added in code, so its OnCallEvents callbacks reach this activity,
        // which implements that interface.
        callFragment = new CallControlFragment(); //控制面板
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.call_fragment_container, callFragment);
        ft.commit();
        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        callConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before super.onCreate, since requestWindowFeature
        // has to run before any content is set on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        super.onCreate(savedInstanceState);
        // Registered on the application context's LocalBroadcastManager; onDestroy unregisters
        // from that same instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(callStatusChangedReceiver,
                new IntentFilter(CallSession.EVENT_CALL_STATUS_CHANGE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the call's video views from both layouts.
        remote.removeAllViews();
        local.removeAllViews();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callStatusChangedReceiver);
        // callConnected put the audio in call mode with the speaker on, and onMute may have muted
        // the microphone; the device gets them back.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
    }

    @Override
    public void report() {
        // Reports the user from the "callUserId" extra and shows a toast only when the result
        // reports success.
        DialogManager.showReportDialog(this, getIntent().getExtras().getString("callUserId"), data -> {
            if (data.success)
                showToast("You reported this user!");
        });
    }

    @Override
    public void gift() {
        GiftDialogManager.showGiftDialog(this, getIntent().getExtras().getString("callUserId"), null);
    }

    @Override
    public void onCallHangUp() {
        // The cancel listener is null, so declining leaves the call running; confirming hangs up
        // through CallModel and then closes the screen.
        DialogManager.showOKCancelDialog(this.getActivity(), "End call?", "Do you really want to quit?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CallModel.getInstance().hangupCall();
                finish();
            }
        }, null);
    }

    @Override
    public void onCameraSwitch() {
        CallModel.getInstance().switchCamera();
    }

    @Override
    public void onVideoScalingSwitch() {
        updateVideoView();
    }


    //Call connected->setZOrderOnTop/display layout being updated
    private void callConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Logger.i(TAG, "Call connected: delay=" + delta + "ms");
        // With no session the method returns before touching the layout, the audio or the ids.
        if (CallModel.getInstance().getCallSession() == null) {
            Logger.w(TAG, "Call is connected in closed or error state");
            return;
        }
        updateVideoView();
        // Puts audio in communication mode with the microphone live and the speaker on for every
        // connect; onDestroy sets mode and speaker back.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isIncomingCall = bundle.getBoolean("incoming", false);
        }
        // The "callUserId" extra is stored as the callee in both branches; the caller comes from
        // the session for an incoming call and from the stored local user id otherwise.
        if (isIncomingCall) {
            callerUserId = CallModel.getInstance().getCallSession().callerUserId;
            calleeUserId = bundle.getString("callUserId");

        } else {
            callerUserId = SPUtil.getUserID();
            calleeUserId = bundle.getString("callUserId");
        }
    }

    public BroadcastReceiver callStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The session is read from the "call_session" extra, and its callState picks the
            // branch below; any other state is ignored.
            final CallSession callSession = (CallSession) intent.getSerializableExtra("call_session");
            int newState = callSession.callState;
            Logger.i(TAG, "call state change new state : " + newState + " type : " + callSession.type);
            switch (newState) {
                case CallSession.STATUS_IDLE: // call ended: log it and close the screen
                    // Measured from the chronometer base, which updateVideoView sets at the first
                    // layout. Integer division truncates, e.g. 65_500 ms gives 65 s.
                    int elapasedTimeSecond = (int) (SystemClock.elapsedRealtime() - callTimer.getBase()) / 1000;
                    // In both branches the first argument is the other party, followed by the
                    // caller and then the callee: incoming gives (caller, caller, me) and outgoing
                    // gives (callee, me, callee).
                    if (isIncomingCall) {
                        MessagingApi.insertVoipCallLogMessage(callerUserId, callerUserId, SPUtil.getUserID(), elapasedTimeSecond, CallSession.TYPE_VIDEO,
                                "hangup_call", 1, false);
                    } else {
                        MessagingApi.insertVoipCallLogMessage(calleeUserId, SPUtil.getUserID(), calleeUserId, elapasedTimeSecond, CallSession.TYPE_VIDEO,
                                "hangup_call", 1, false);
                    }
                    finish();
                    break;
                case CallSession.STATUS_CONNECTED: // call connected
                    callConnected();
                    break;
                case CallSession.STATUS_VIDEO_UPDATE: // refresh the video layout
                    updateVideoView();
                    break;
            }

        }
    };


    //display(start callTimer->layout position)
    private void updateVideoView() {
        // The timer starts from zero at the first layout only; state 7 and scaling switches keep
        // it counting from there.
        if (callTimer.getVisibility() != View.VISIBLE) {
            callTimer.setBase(SystemClock.elapsedRealtime());
        }
        callTimer.setVisibility(View.VISIBLE);
        callTimer.start();
        // Clearing the layout first lets the same view be added again on repeated calls, since
        // adding a view that already has a parent throws.
        remote.removeAllViews();
        remote.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
        View view = CallModel.getInstance().getRemoteView();
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            // Keeps the remote surface behind the window, so the local preview and the controls
            // can draw over it.
            surfaceView.setZOrderOnTop(false);
            surfaceView.setZOrderMediaOverlay(false);
        }
        remote.addView(view);
        remote.requestLayout();
        local.removeAllViews();
        local.setPosition(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
        View viewLocal = CallModel.getInstance().getLocalView();
        local.addView(viewLocal);
        // The rounded corners are set on every layout pass, because the local box is rebuilt each
        // time.
        local.setRoundCorner(10.0F);
        local.requestLayout();
    }

    @Override
    public boolean onSpeaker() {
        // Flips the speaker and returns the state read back from AudioManager, not the value that
        // was requested.
        boolean enabled = audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(!enabled);
        return audioManager.isSpeakerphoneOn();
    }

    @Override
    public boolean onMute() {
        // Toggles the microphone mute and reports the state read back afterwards, so the panel
        // shows what the device actually applied.
        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
        return audioManager.isMicrophoneMute();
    }


    /**
     * The back key does nothing; the screen closes through the hang-up dialog or the idle state
     * broadcast.
     */
    @Override
    public void onBackPressed() {

    }
}
