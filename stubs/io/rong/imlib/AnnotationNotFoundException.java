package io.rong.imlib;

/** Stand-in for the RongCloud IM SDK (not served here): a registered content type lacks @MessageTag. */
public class AnnotationNotFoundException extends Exception {
    public AnnotationNotFoundException(String message) {
        super(message);
    }
}
