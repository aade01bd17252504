package io.rong.push;

import io.rong.push.pushconfig.PushConfig;

/** Stand-in for the RongCloud push SDK (not served here): there is no push service, so nothing is set up. */
public class RongPushClient {
    public static void setPushConfig(PushConfig pushConfig) {
    }
}
