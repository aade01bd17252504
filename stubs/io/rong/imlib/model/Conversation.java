package io.rong.imlib.model;

/** Stand-in for the RongCloud IM SDK (not served here): conversation kinds (only one-to-one is relayed). */
public class Conversation {
    public enum ConversationType {
        PRIVATE
    }
}
