package com.dalromex.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

import com.ixmevex.kiker.utils.Logger;

/**
 * Call sounds: the ring-back tone the caller hears while the callee's phone rings ("early media")
 * and the ringtone of an incoming call. One instance per process.
 */
public class MediaManger {
    private static final String TAG = "MediaManger";
    private static MediaManger instance;
    private final Context context;
    private ToneGenerator ringBack;
    private Ringtone ringtone;

    private MediaManger(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MediaManger getInstance(Context context) {
        if (instance == null) {
            instance = new MediaManger(context);
        }
        return instance;
    }

    /** Starts the repeating ring-back tone on the voice-call stream. */
    public synchronized void playLocalEarlyMedia() {
        stopLocalEarlyMedia();
        try {
            ringBack = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            ringBack.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) {
            ringBack = null;
            Logger.e(TAG, "ring-back tone unavailable: " + e.getMessage());
        }
    }

    public synchronized void stopLocalEarlyMedia() {
        if (ringBack != null) {
            ringBack.stopTone();
            ringBack.release();
            ringBack = null;
        }
    }

    /** Plays the default ringtone for an incoming call unless the ringer is silent or vibrate-only. */
    public synchronized void playAlarmRing() {
        stopAlarmRing();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        try {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (RuntimeException e) {
            ringtone = null;
            Logger.e(TAG, "ringtone unavailable: " + e.getMessage());
        }
    }

    public synchronized void stopAlarmRing() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /** Stops every call sound. */
    public void stopAll() {
        stopLocalEarlyMedia();
        stopAlarmRing();
    }
}
