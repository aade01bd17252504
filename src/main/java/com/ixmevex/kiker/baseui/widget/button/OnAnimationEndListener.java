/*
 * A no-argument callback for when a button animation finishes.
 */
package com.ixmevex.kiker.baseui.widget.button;

interface OnAnimationEndListener {
    void onAnimationEnd();
}
