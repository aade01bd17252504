package io.rong.push.pushconfig;

/** Stand-in for the RongCloud push SDK (not served here): push channel settings (no push service here). */
public class PushConfig {
    public static class Builder {
        public Builder enableFCM(boolean enable) {
            return this;
        }

        public PushConfig build() {
            return new PushConfig();
        }
    }
}
