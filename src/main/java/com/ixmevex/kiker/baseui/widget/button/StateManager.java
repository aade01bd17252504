/*
 * Copies a button's progress and enabled flag so that checkState can push them back onto the
 * button.
 */
package com.ixmevex.kiker.baseui.widget.button;

/**
 * Manager for saving the state of the {@link CircularProgressButton}.
 */
class StateManager {
    private int mProgress;
    private boolean mIsEnabled;

    public StateManager(CircularProgressButton button) {
        mIsEnabled = button.isEnabled();
        mProgress = button.getProgress();
    }

    /**
     * Only the progress is refreshed here; the enabled flag keeps the value it had at
     * construction.
     */
    public void saveProgress(CircularProgressButton button) {
        mProgress = button.getProgress();
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * At most one value is restored per call: the progress if it differs, otherwise the enabled
     * flag.
     */
    public void checkState(CircularProgressButton button) {
        if (button.getProgress() != getProgress()) {
            button.setProgress(getProgress());
        } else if (button.isEnabled() != isEnabled()) {
            button.setEnabled(isEnabled());
        }
    }
}
