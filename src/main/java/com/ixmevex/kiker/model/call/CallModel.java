package com.ixmevex.kiker.model.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalromex.api.CallSession;
import com.dalromex.api.Conversation;
import com.dalromex.api.MediaManger;
import com.dalromex.api.Message;
import com.dalromex.api.MessagingApi;
import com.dalromex.api.TextMessage;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.model.chat.ChatStoreHelper;
import com.ixmevex.kiker.model.chat.XmppConnection;
import com.ixmevex.kiker.page.call.IncomingCallActivity;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import videostub.VideoStreamView;

/**
 * The video-call engine. One call at a time. The two phones agree on the call by signals sent as
 * text messages through the IM connection: a text "[voip-signal]{json}" with "act" (invite,
 * ringing, accept, reject, busy, cancel, hangup), "id" (the call id), "ts" (sender's clock, ms)
 * and, with an invite, the caller's "name" and "icon". A received signal is taken out of the chat
 * store again, so it never shows as a message. Each state change of the call is told to the call
 * screens by the local broadcast CallSession.EVENT_CALL_STATUS_CHANGE with a snapshot of the
 * session under "call_session"; an invitation opens IncomingCallActivity.
 */
public class CallModel {
    private static final String TAG = "CallModel";
    public static final String SIGNAL_PREFIX = "[voip-signal]";
    /** Ringing gives up after this long; older invitations (delivered late) are ignored. */
    private static final long RING_TIMEOUT_MS = 60 * 1000;
    private static final String CONV_INFO_CHANGED = "com.ultralinked.voip.convInfochanged";

    private static CallModel instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler workHandler;
    private CallSession session;
    private VideoStreamView localView, remoteView;
    private String peerName;
    private boolean receiverRegistered;

    private final Runnable ringTimeout = () -> {
        synchronized (CallModel.this) {
            if (session != null && session.callState != CallSession.STATUS_CONNECTED) {
                Logger.i(TAG, "no answer, ending call " + session.id);
                hangupCall();
            }
        }
    };

    private final BroadcastReceiver signalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = (Message) intent.getSerializableExtra(MessagingApi.EXTRA_MESSAGE);
            if (isCallSignal(msg) && !msg.isSender()) {
                removeSignalMessage(msg);
                onSignal(msg.getSender(), ((TextMessage) msg).getText().substring(SIGNAL_PREFIX.length()));
            }
        }
    };

    private CallModel() {
    }

    public static synchronized CallModel getInstance() {
        if (instance == null) {
            instance = new CallModel();
        }
        return instance;
    }

    /** True for a stored message that is a call signal (the chat screens skip these). */
    public static boolean isCallSignal(Message msg) {
        return msg instanceof TextMessage && ((TextMessage) msg).getText() != null
                && ((TextMessage) msg).getText().startsWith(SIGNAL_PREFIX);
    }

    /** Starts listening for call signals; called once the IM connection is up. */
    public synchronized void init() {
        if (!receiverRegistered && MessagingApi.mContext != null) {
            LocalBroadcastManager.getInstance(MessagingApi.mContext).registerReceiver(signalReceiver,
                    new IntentFilter(MessagingApi.EVENT_INCOMING_MESSAGE));
            receiverRegistered = true;
        }
    }

    public synchronized CallSession getCallSession() {
        return session;
    }

    /**
     * Invites calleeUserId to a video call. Returns the session (state outgoing), the running one
     * when it is already a call to the same user, or null when another call is running or the IM
     * connection is down.
     */
    public synchronized CallSession startCall(String calleeUserId) {
        if (TextUtils.isEmpty(calleeUserId)) {
            return null;
        }
        if (session != null) {
            boolean sameCall = calleeUserId.equals(session.calleeUserId) && myId().equals(session.callerUserId);
            return sameCall ? session : null;
        }
        if (!XmppConnection.getInstance().isAuthenticated()) {
            Logger.i(TAG, "IM not connected, can not call " + calleeUserId);
            return null;
        }
        init();
        session = new CallSession();
        session.id = UUID.randomUUID().toString();
        session.callerUserId = myId();
        session.calleeUserId = calleeUserId;
        Conversation conversation = ChatStoreHelper.getInstance().getConversationById(calleeUserId);
        peerName = conversation != null ? conversation.getContactName() : null;
        UserInfo me = SPUtil.getUserInfo();
        sendSignal(calleeUserId, "invite", session.id, me.getNickname(), me.getIcon_url());
        setState(CallSession.STATUS_OUTGOING);
        mainHandler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
        return session;
    }

    /** Answers the incoming call. */
    public synchronized void acceptCall() {
        if (session == null || isOutgoing() || session.callState == CallSession.STATUS_CONNECTED) {
            return;
        }
        MediaManger.getInstance(MessagingApi.mContext).stopAlarmRing();
        mainHandler.removeCallbacks(ringTimeout);
        sendSignal(peerId(), "accept", session.id, null, null);
        setState(CallSession.STATUS_CONNECTED);
    }

    /** Ends the call: hang-up when connected, else cancel (caller) or reject (callee). */
    public synchronized void hangupCall() {
        if (session == null) {
            return;
        }
        String act = session.callState == CallSession.STATUS_CONNECTED ? "hangup" : isOutgoing() ? "cancel" : "reject";
        sendSignal(peerId(), act, session.id, null, null);
        endCall();
    }

    /** Turns the (stand-in) camera to the other side. */
    public synchronized void switchCamera() {
        if (localView != null) {
            localView.switchCamera();
        }
    }

    /** The peer's video, detached from any earlier screen. */
    public synchronized View getRemoteView() {
        if (remoteView == null) {
            remoteView = new VideoStreamView(MessagingApi.mContext, false, TextUtils.isEmpty(peerName) ? peerId() : peerName);
        }
        return detach(remoteView);
    }

    /** The own camera preview, detached from any earlier screen. */
    public synchronized View getLocalView() {
        if (localView == null) {
            localView = new VideoStreamView(MessagingApi.mContext, true, myId());
        }
        return detach(localView);
    }

    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private synchronized void onSignal(String from, String payload) {
        JSONObject signal;
        try {
            signal = new JSONObject(payload);
        } catch (JSONException e) {
            Logger.e(TAG, "bad call signal from " + from + ": " + payload);
            return;
        }
        String act = signal.optString("act");
        String id = signal.optString("id");
        Logger.i(TAG, "call signal " + act + " for " + id + " from " + from);
        if ("invite".equals(act)) {
            onInvite(from, id, signal);
            return;
        }
        if (session == null || !id.equals(session.id) || !from.equals(peerId())) {
            return;
        }
        switch (act) {
            case "ringing":
                if (session.callState == CallSession.STATUS_OUTGOING) {
                    setState(CallSession.STATUS_RINGING);
                }
                break;
            case "accept":
                if (isOutgoing() && session.callState != CallSession.STATUS_CONNECTED) {
                    mainHandler.removeCallbacks(ringTimeout);
                    setState(CallSession.STATUS_CONNECTED);
                }
                break;
            case "reject":
            case "busy":
            case "cancel":
            case "hangup":
                endCall();
                break;
            default:
        }
    }

    private void onInvite(String from, String id, JSONObject signal) {
        if (System.currentTimeMillis() - signal.optLong("ts") > RING_TIMEOUT_MS) {
            return;
        }
        if (session != null) {
            if (!id.equals(session.id)) {
                sendSignal(from, "busy", id, null, null);
                MessagingApi.insertVoipCallLogMessage(from, from, myId(), 0, CallSession.TYPE_VIDEO, "miss_call", 1, false);
            }
            return;
        }
        session = new CallSession();
        session.id = id;
        session.callerUserId = from;
        session.calleeUserId = myId();
        peerName = signal.optString("name");
        String icon = signal.optString("icon");
        sendSignal(from, "ringing", id, null, null);
        setState(CallSession.STATUS_INCOMING);
        Intent invitation = new Intent(CallSession.EVENT_CALL_INVITATION).putExtra("call_session", snapshot());
        LocalBroadcastManager.getInstance(MessagingApi.mContext).sendBroadcast(invitation);
        MediaManger.getInstance(MessagingApi.mContext).playAlarmRing();
        mainHandler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
        IncomingCallActivity.lunchIncoming(MessagingApi.mContext, from, peerName, icon);
    }

    private void endCall() {
        mainHandler.removeCallbacks(ringTimeout);
        MediaManger.getInstance(MessagingApi.mContext).stopAll();
        setState(CallSession.STATUS_IDLE);
        session = null;
        peerName = null;
        localView = null;
        remoteView = null;
    }

    private void setState(int state) {
        session.callState = state;
        Intent intent = new Intent(CallSession.EVENT_CALL_STATUS_CHANGE).putExtra("call_session", snapshot());
        LocalBroadcastManager.getInstance(MessagingApi.mContext).sendBroadcast(intent);
    }

    /** A copy, so a receiver that runs later still sees the state it was sent for. */
    private CallSession snapshot() {
        CallSession copy = new CallSession();
        copy.id = session.id;
        copy.callerUserId = session.callerUserId;
        copy.calleeUserId = session.calleeUserId;
        copy.callState = session.callState;
        copy.type = session.type;
        return copy;
    }

    private boolean isOutgoing() {
        return myId().equals(session.callerUserId);
    }

    private String peerId() {
        return session == null ? "" : isOutgoing() ? session.calleeUserId : session.callerUserId;
    }

    private static String myId() {
        return SPUtil.getUserID();
    }

    private synchronized Handler worker() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("CallSignal");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }

    /** Sends a signal straight over the IM connection, without storing it as a chat message. */
    private void sendSignal(String to, String act, String callId, String name, String icon) {
        try {
            JSONObject signal = new JSONObject().put("act", act).put("id", callId).put("ts", System.currentTimeMillis());
            if (name != null) {
                signal.put("name", name).put("icon", icon == null ? "" : icon);
            }
            final String json = TextMessage.getTextJson(SIGNAL_PREFIX + signal, null);
            worker().post(() -> {
                if (XmppConnection.getInstance().isAuthenticated()) {
                    XmppConnection.getInstance().sendCustomMessage(to, UUID.randomUUID().toString(), json, false);
                } else {
                    Logger.i(TAG, "IM not connected, call signal " + act + " to " + to + " dropped");
                }
            });
        } catch (JSONException e) {
            Logger.e(TAG, "can not build call signal: " + e.getMessage());
        }
    }

    /** Takes a received signal out of the chat store (read first, so the unread count is right). */
    private void removeSignalMessage(Message msg) {
        final int conversationKeyId = msg.getConversationId();
        final int msgKeyId = msg.getKeyId();
        final String chatId = msg.getSender();
        worker().post(() -> {
            ChatStoreHelper.getInstance().messageRead(conversationKeyId, msgKeyId);
            ChatStoreHelper.getInstance().deleteMsgs(conversationKeyId, new int[]{msgKeyId});
            Bundle data = new Bundle();
            data.putString(Constants.DATA_KEY, chatId);
            LocalBroadcastManager.getInstance(MessagingApi.mContext).sendBroadcast(new Intent(CONV_INFO_CHANGED).putExtras(data));
        });
    }
}
