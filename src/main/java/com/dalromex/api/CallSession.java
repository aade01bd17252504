/*
 * Describes one call: its id, caller and callee user ids, a state code from the STATUS_ constants,
 * and a type. terminate() and accept() forward to the CallModel singleton.
 */
package com.dalromex.api;

import com.ixmevex.kiker.model.call.CallModel;

import java.io.Serializable;

public class CallSession implements Serializable{
    public static final int STATUS_OUTGOING = 1;/**呼出中*/
    public static final int STATUS_INCOMING = 2;/**呼入中*/
    public static final int STATUS_RINGING = 3;/**对方已收到通知*/
    public static final int STATUS_CONNECTED = 4;/**通话成功*/
    public static final int STATUS_IDLE = 5;
    public static final int STATUS_ACCEPTED = 6;/**已接听*/
    public static final int STATUS_VIDEO_UPDATE = 7;

    public String id;

    public String callerUserId, calleeUserId;
    public static final int TYPE_VIDEO = 1;

    /**
     * -1 matches none of the STATUS_ constants.
     */
    public int callState = -1;
    public static final String EVENT_CALL_STATUS_CHANGE = "com.golive.voip.callStatusChange";
    public static final String EVENT_CALL_QOS_REPORT = "com.golive.voip.callQosStatusChange";
    public static final String EVENT_CALL_INVITATION = "com.golive.voip.callInviation";

    /**
     * Defaults to video, the only type constant defined.
     */
    public int type=TYPE_VIDEO;

    /**
     * Neither action passes this session's fields to CallModel, so which call is affected is
     * decided there.
     */
    public void terminate() {
        CallModel.getInstance().hangupCall();
    }
    public void accept(){
        CallModel.getInstance().acceptCall();
    }
}
