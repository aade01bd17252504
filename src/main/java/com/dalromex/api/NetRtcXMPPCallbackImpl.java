/*
 * Declares static call state shared across instances (a mutex flag, caller, SIP call id) and
 * per-instance members: an Android Handler, a Timer with a task slot, an audio channel initialised
 * to -1, and a reentrant lock.
 */
package com.dalromex.api;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetRtcXMPPCallbackImpl {

    public static boolean mutex = false;

    private Handler msgHandler;

    public static String TAG = "NetRtcXMPPCallbackImpl";

    private static final int ON_CALL_STATE = 2;

    public static String callFrom = "";
    public static String sipCallId = "";

    private Timer timerUpdateNetworkStatus = new Timer();

    private TimerTask updateTimerValuesTask;

    private int audioChannel = -1;

    private Lock lock = new ReentrantLock();

}
