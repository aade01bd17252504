/*
 * Helpers tied to the messaging layer. insertWelcomeTips writes a local welcome text into the
 * support conversation unless that conversation already holds messages. playCallVibratorOneTime
 * gives one short vibration. Both read MessagingApi.mContext, so it must be set first.
 * insertWelcomeTips also reads LoginApi.currentAccount, so it needs a signed-in account.
 */
package com.ixmevex.kiker.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.dalromex.api.Conversation;
import com.dalromex.api.LoginApi;
import com.dalromex.api.MessagingApi;
import com.dalromex.api.TextMessage;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.model.chat.ChatStoreHelper;
import com.ixmevex.kiker.model.chat.XmppConnection;

public class MessageUtils {
    private static final long VIBRATE_MS = 300;

    /** Puts a welcome text from support into the user's chats, once per user. */
    public static void insertWelcomeTips() {
        String support = XmppConnection.SystemTag;
        Conversation conversation = ChatStoreHelper.getInstance().getConversationById(support);
        // Only an existing conversation with at least one message stops the insert. A missing or
        // empty conversation gets the welcome text.
        if (conversation != null && conversation.getMsgCount() > 0) {
            return;
        }
        String text = "Welcome to " + MessagingApi.mContext.getString(R.string.app_name)
                + "! Say hello to the people you like. Need help? Write to us here.";
        String json = TextMessage.getTextJson(text, null);
        // The login status is checked before getFactory is used and before currentAccount's id is
        // read.
        MessagingApi.checkLoginStatus();
        MessagingApi.getFactory().insertCustomMessage(support, support, LoginApi.currentAccount.getId(), json, 1);
    }

    /** One short vibration, e.g. when an outgoing call is answered. */
    public static void playCallVibratorOneTime() {
        Vibrator vibrator = (Vibrator) MessagingApi.mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // VibrationEffect exists from API 26 (O). Older devices use the millisecond overload with
        // the same 300 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_MS);
        }
    }
}
