/*
 * Runs video calls between Ann, who is signed in in the app, and Bob, who has no app. Bob holds a
 * relay session of his own and sends and reads call signals as plain text messages on the IM
 * relay. A signal is CallModel.SIGNAL_PREFIX followed by JSON with the act, the call id, a
 * timestamp, a name and an icon. bobSignals posts one, and bobReceives polls Bob's inbox until the
 * next one arrives. The app's screens are built with Robolectric from the intents the app records
 * as started, because a recorded start opens nothing by itself. Each call outcome is checked
 * against the action of the last call log stored in Ann's chat with Bob. tearDown destroys every
 * built screen, hangs up any call still held by the CallModel singleton, clears the test purchaser
 * and stops the server.
 */
package com.ixmevex.kiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.dalromex.api.CallSession;
import com.dalromex.api.Conversation;
import com.dalromex.api.Message;
import com.dalromex.api.MessagingApi;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.model.call.CallModel;
import com.ixmevex.kiker.model.chat.ChatStoreHelper;
import com.ixmevex.kiker.page.call.IncomingCallActivity;
import com.ixmevex.kiker.page.call.OutgoingCallActivity;
import com.ixmevex.kiker.page.call.VideoCallActivity;
import com.ixmevex.kiker.page.chat.SingleChatImActivity;
import com.ixmevex.kiker.page.common.VipActivity;
import com.ixmevex.kiker.utils.SPUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import videostub.VideoStreamView;

/** J20-J22: video calls between the signed-in user and Bob, who signals through the IM relay directly. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Bob exists only on the server; ann is the signed-in app user.
     */
    private Backend backend;
    private UserInfo bob, ann;
    /**
     * Bob's relay session, got once per test from /im/connect with his token.
     */
    private String bobSession;
    /**
     * The seq of the last relay message Bob has read. It is sent as ack on the next poll, so
     * bobReceives picks up after signals already consumed.
     */
    private long bobAck;
    /**
     * Every screen built by start, kept so tearDown can destroy it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The new Backend clears SPUtil and moves the app to a fresh server before anyone
        // registers.
        backend = new Backend();
        bob = Backend.register("bob@mail.test", "Bob", 1, "28");
        // Bob connects before Ann signs in, so his session is ready to receive her first invite.
        bobSession = backend.relay("/im/connect", new JSONObject().put("token", bob.getToken())).getString("session");
        ann = Backend.register("ann@mail.test", "Ann", 2, "27");
        // Backend.signIn saves Ann's profile and token and starts the IM login. The await below
        // holds every test back until the login has finished, since signals sent earlier could not
        // reach the app.
        Backend.signIn(ann);
        Backend.await(MessagingApi::isLogin);
    }

    @After
    public void tearDown() {
        // finished screens keep their receivers until destroyed
        for (ActivityController<?> c : started) c.destroy();
        // CallModel is a singleton, so a call left open by a failed test would otherwise carry
        // into the next one.
        CallModel.getInstance().hangupCall();
        // Only the VIP test installs a purchaser; resetting it keeps later tests on the normal
        // billing path.
        BillingClient.setTestPurchaser(null);
        backend.stop();
    }

    // ---- Bob, at the relay

    private void bobSignals(String act, String callId) throws Exception {
        // The ts is the wall-clock time now. The name "Bob" is what the app shows as the caller.
        JSONObject signal = new JSONObject().put("act", act).put("id", callId).put("ts", System.currentTimeMillis())
                .put("name", "Bob").put("icon", "");
        // Addressed to Ann's id behind the "JSB_AFF_" prefix, as an RC:TxtMsg whose text is the
        // prefixed signal. This is the same shape bobReceives unpacks.
        backend.relay("/im/send", new JSONObject().put("session", bobSession).put("targetId", "JSB_AFF_" + ann.getId())
                .put("objectName", "RC:TxtMsg").put("content", new JSONObject().put("content", CallModel.SIGNAL_PREFIX + signal).toString()));
    }

    /** The next call signal the app sent Bob. */
    private JSONObject bobReceives() throws Exception {
        // A wall-clock limit of 30 s; inside it, each pass idles the main looper so the app can
        // run callbacks that send its signals.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Polls from bobAck, so only messages newer than the last one read come back.
            JSONArray in = backend.relay("/im/poll?session=" + bobSession + "&ack=" + bobAck, null).getJSONArray("messages");
            for (int i = 0; i < in.length(); i++) {
                // The ack advances past every message read, also past the non-signal ones, so
                // ordinary chat text is skipped once and never seen again.
                bobAck = in.getJSONObject(i).getLong("seq");
                String text = new JSONObject(in.getJSONObject(i).getString("content")).getString("content");
                // Only prefixed texts are call signals; the JSON is whatever follows the prefix.
                if (text.startsWith(CallModel.SIGNAL_PREFIX)) {
                    return new JSONObject(text.substring(CallModel.SIGNAL_PREFIX.length()));
                }
            }
        }
        // Reached only when no signal arrived within the 30 s.
        throw new AssertionError("no call signal");
    }

    // ---- the app

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and receivers are live when it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Clicks the view and returns the app screen it starts; permission requests are skipped. */
    private static Intent clickStarts(Activity from, View view) {
        // The click may start activities synchronously; they are read back from the shadow's
        // record.
        view.performClick();
        Intent next;
        while ((next = Shadows.shadowOf(from).getNextStartedActivity()) != null && next.getComponent() == null) ;
        return next;
    }

    /** The action of the call log last stored in the chat with Bob. */
    private String lastCallLog() throws Exception {
        return lastCallLogData().getString("action");
    }

    /** The data (action, duration, ...) of the call log last stored in the chat with Bob. */
    private JSONObject lastCallLogData() throws Exception {
        // Looks up the conversation by Bob's id; a test that logged nothing would fail here on a
        // null conversation.
        Conversation c = ChatStoreHelper.getInstance().getConversationById(bob.getId());
        List<Message> l = ChatStoreHelper.getInstance().getMessages(c.getConversationId(), -1, 50, false);
        // The last element of the list is taken as the latest message. Its body is JSON whose
        // "data" object holds the log's action and duration.
        return new JSONObject(l.get(l.size() - 1).getBody()).getJSONObject("data");
    }

    /** Bob invites; the app answers "ringing" and opens its incoming call screen. */
    private IncomingCallActivity bobCalls(String callId) throws Exception {
        // The app reacts to the invite by starting IncomingCallActivity from the application
        // context, so the intent is read from App's shadow.
        bobSignals("invite", callId);
        Intent[] next = new Intent[1];
        Backend.await(() -> (next[0] = Shadows.shadowOf(App.getInstance()).getNextStartedActivity()) != null);
        // The screen opened must be the incoming call screen.
        assertEquals(IncomingCallActivity.class.getName(), next[0].getComponent().getClassName());
        // Ringing must go back to Bob before the screen is built by the test.
        assertEquals("ringing", bobReceives().getString("act"));
        // The screen is built from the very intent the app produced, so it gets the app's extras.
        return start(IncomingCallActivity.class, next[0]);
    }

    /** J20: a non-VIP is sent to VIP; once VIP, the call rings Bob, cancel ends it with a "cancel_call" log, an answer opens the video screen. */
    @Test
    public void vipCallRingsPeerAndCancelIsLogged() throws Exception {
        // The conversation is given Bob's name before the chat opens, as the chat is expected to
        // show it.
        Conversation c = MessagingApi.getConversation(bob.getId());
        c.setContactName("Bob");
        SingleChatImActivity.launchToSingleChatIm(App.getInstance(), c);
        // launchToSingleChatIm only records a start on App, and the chat is built from that
        // intent.
        SingleChatImActivity chat = start(SingleChatImActivity.class, Shadows.shadowOf(App.getInstance()).getNextStartedActivity());
        // Ann is not a VIP yet, so the call button must lead to the VIP page and create no call
        // session.
        Intent next = clickStarts(chat, chat.findViewById(R.id.chat_video_call));
        assertEquals(VipActivity.class.getName(), next.getComponent().getClassName());
        assertNull(CallModel.getInstance().getCallSession());

        // The purchaser approves every purchase, and the server accepts the receipt, so the VIP
        // purchase succeeds end to end.
        BillingClient.setTestPurchaser((sku, type) -> true);
        backend.server.acceptReceipts(true);
        start(VipActivity.class, next).findViewById(R.id.btRequest).performClick();
        // The purchase is done once the stored profile's ispay turns nonzero.
        Backend.await(() -> SPUtil.getUserInfo().ispay != 0);
        // The same button, pressed again as a VIP, now opens the outgoing call screen.
        next = clickStarts(chat, chat.findViewById(R.id.chat_video_call));
        assertEquals(OutgoingCallActivity.class.getName(), next.getComponent().getClassName());
        OutgoingCallActivity out = start(OutgoingCallActivity.class, next);
        // The first thing Bob receives is the invite, and it carries Ann's name.
        JSONObject invite = bobReceives();
        assertEquals("invite", invite.getString("act"));
        assertEquals("Ann", invite.getString("name"));
        // Bob must answer with the invite's own id, so the app matches it to the call in progress.
        bobSignals("ringing", invite.getString("id"));
        // The session only reaches the ringing state after Bob's reply has been processed.
        Backend.await(() -> CallModel.getInstance().getCallSession().callState == CallSession.STATUS_RINGING);

        // Cancelling must tell Bob, close the screen, drop the session and log "cancel_call".
        out.findViewById(R.id.btCancel).performClick();
        assertEquals("cancel", bobReceives().getString("act"));
        assertTrue(out.isFinishing());
        assertNull(CallModel.getInstance().getCallSession());
        assertEquals("cancel_call", lastCallLog());

        // called again, Bob answers and later hangs up
        next = clickStarts(chat, chat.findViewById(R.id.chat_video_call));
        // A second call gets a new id, which Bob reads from its invite.
        OutgoingCallActivity answered = start(OutgoingCallActivity.class, next);
        bobSignals("accept", bobReceives().getString("id"));
        // The outgoing screen moves on to the video screen only after the accept arrives, so the
        // test waits for that start.
        Backend.await(() -> Shadows.shadowOf(answered).peekNextStartedActivity() != null);
        next = Shadows.shadowOf(answered).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), next.getComponent().getClassName());
        // Defaulting to true means the test fails unless the extra is present and false.
        assertFalse(next.getBooleanExtra("incoming", true));
        VideoCallActivity video = start(VideoCallActivity.class, next);
        // Bob hangs up with the id of the session now running; the video screen must close and log
        // "hangup_call".
        bobSignals("hangup", CallModel.getInstance().getCallSession().id);
        Backend.await(video::isFinishing);
        assertEquals("hangup_call", lastCallLog());
    }

    /** J21: a rejected call and a call the caller gave up on are logged; neither leaves a call running. */
    @Test
    public void incomingRejectAndMissAreLogged() throws Exception {
        // Each test call uses its own id ("c1", "c2") so signals of one call cannot be taken for
        // another.
        IncomingCallActivity in = bobCalls("c1");
        in.findViewById(R.id.btReject).performClick();
        // Rejecting must tell Bob "reject" and log "reject_call".
        assertEquals("reject", bobReceives().getString("act"));
        assertEquals("reject_call", lastCallLog());

        in = bobCalls("c2");
        // Bob cancels before Ann answers, so the screen closes by itself and the call is logged as
        // missed, not rejected.
        bobSignals("cancel", "c2");
        IncomingCallActivity missed = in;
        Backend.await(missed::isFinishing);
        assertNull(CallModel.getInstance().getCallSession());
        assertEquals("miss_call", lastCallLog());
    }

    /** J21/J22: accept opens the video screen; its controls work and hang-up asks first, then ends the call. */
    @Test
    public void acceptedCallControlsAndHangUp() throws Exception {
        IncomingCallActivity in = bobCalls("c3");
        // Accepting opens the video screen directly and sends "accept" to Bob.
        Intent next = clickStarts(in, in.findViewById(R.id.btAccept));
        assertEquals(VideoCallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("accept", bobReceives().getString("act"));
        VideoCallActivity video = start(VideoCallActivity.class, next);
        // Once the video screen is up, the session must be connected.
        assertEquals(CallSession.STATUS_CONNECTED, CallModel.getInstance().getCallSession().callState);
        // Each video layout holds its stream view as child 0; remote and local are told apart by
        // isLocal.
        VideoStreamView remote = (VideoStreamView) ((ViewGroup) video.findViewById(R.id.remote_video_layout)).getChildAt(0);
        VideoStreamView local = (VideoStreamView) ((ViewGroup) video.findViewById(R.id.local_video_layout)).getChildAt(0);
        assertFalse(remote.isLocal());
        assertTrue(local.isLocal());

        // The local camera starts on the front one, so one switch must leave it on the back
        // camera.
        video.findViewById(R.id.button_call_switch_camera).performClick();
        assertFalse(local.isFrontCamera());
        AudioManager audio = (AudioManager) video.getSystemService(Context.AUDIO_SERVICE);
        // The speaker starts on, as the J22 test shows, so one click turns it off and leaves the
        // button unselected.
        video.findViewById(R.id.speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(video.findViewById(R.id.speaker).isSelected());
        // The mute button works the other way: one click mutes the microphone and selects the
        // button.
        video.findViewById(R.id.muter).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(video.findViewById(R.id.muter).isSelected());

        video.findViewById(R.id.button_call_report).performClick();
        // The report dialog's reasons are found as the first ListView anywhere in its window.
        ListView reasons = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        reasons.performItemClick(null, 0, 0);
        // The report is sent to the server, so the toast is waited for rather than read at once.
        Backend.await(() -> "You reported this user!".equals(ShadowToast.getTextOfLatestToast()));
        video.findViewById(R.id.button_gift).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.gift_listview));

        // Hang-up first asks for confirmation; the negative button must leave the call running.
        video.findViewById(R.id.button_call_disconnect).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(CallModel.getInstance().getCallSession());
        video.findViewById(R.id.button_call_disconnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is run on the main looper before Bob reads the hang-up.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hangup", bobReceives().getString("act"));
        // After a confirmed hang-up, the screen must be finishing, the session gone and the call
        // logged as hung up.
        assertTrue(video.isFinishing());
        assertNull(CallModel.getInstance().getCallSession());
        assertEquals("hangup_call", lastCallLog());
    }

    /** J22: the logged length runs from the start through a layout refresh; the closed screen gives the call's audio settings back. */
    @Test
    public void callLogHasTheWholeLengthAndAudioIsGivenBack() throws Exception {
        IncomingCallActivity in = bobCalls("c5");
        Intent next = clickStarts(in, in.findViewById(R.id.btAccept));
        assertEquals("accept", bobReceives().getString("act"));
        // The controller is kept here instead of in started, so the test can destroy the screen
        // itself and check the audio afterwards.
        ActivityController<VideoCallActivity> video = Robolectric.buildActivity(VideoCallActivity.class, next).setup();
        AudioManager audio = (AudioManager) video.get().getSystemService(Context.AUDIO_SERVICE);
        // Setting up the video screen switches audio to communication mode with the speaker on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        // Runs 30 s of looper time, so the call timer counts without real waiting.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A bare session whose state is the video-update event, broadcast as if the call layout
        // changed mid-call.
        CallSession refresh = new CallSession();
        refresh.callState = CallSession.STATUS_VIDEO_UPDATE;
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(
                new Intent(CallSession.EVENT_CALL_STATUS_CHANGE).putExtra("call_session", refresh));
        // Another 10 s after the refresh; a duration of at least 40 s proves the count was not
        // restarted by the refresh.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The microphone is muted here so that giving the audio back on destroy can be checked.
        video.get().findViewById(R.id.muter).performClick();
        assertTrue(audio.isMicrophoneMute());
        bobSignals("hangup", "c5");
        Backend.await(video.get()::isFinishing);
        int seconds = lastCallLogData().getInt("duration");
        // For example, a timer reset at the refresh would log only about 10 s and fail here.
        assertTrue("logged " + seconds + " s", seconds >= 40);

        // Destroying the screen must restore the normal mode, switch off the speaker and unmute
        // the microphone.
        video.destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
    }

    /** An unanswered call gives up after 60 s: the caller is told and the call is logged as missed. */
    @Test
    public void unansweredCallEndsAfterSixtySeconds() throws Exception {
        // The call is left unanswered: nothing is clicked on the incoming screen.
        IncomingCallActivity in = bobCalls("c4");
        assertFalse(in.isFinishing());
        // 60 s of looper time fires the timeout; the app then sends "reject" to Bob and logs the
        // call as missed.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("reject", bobReceives().getString("act"));
        assertTrue(in.isFinishing());
        assertEquals("miss_call", lastCallLog());
    }

    /**
     * A depth-first search of the view tree that returns the first ListView found, or null if
     * there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
