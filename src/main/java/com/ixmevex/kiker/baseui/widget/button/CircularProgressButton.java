/*
 * Drives everything from the progress value. setProgress swaps the text for the current state, and
 * updateSpinner starts or stops an endless 0 to 360 degree animator. That animator runs only while
 * the button is indeterminate, in progress and attached to a window. onDraw lets Button draw its
 * background and text, then adds a ring in the text colour during progress. The attach and detach
 * hooks tie the animator to the window, so it never runs detached and restarts on reattach.
 */
package com.ixmevex.kiker.baseui.widget.button;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

/**
 * Button that shows the state of the request it started, chosen by its progress:
 * 0 = idle (shows the idle text), 1..99 = in progress (a ring: spinning in indeterminate mode,
 * else filled to the progress), 100 and above = complete (a check mark), below 0 = error (a
 * cross). The button stays clickable in every state, so a failed request can be retried.
 */
public class CircularProgressButton extends Button {
    /**
     * Defaults to 0, the idle state.
     */
    private int progress;
    private boolean indeterminate;
    /**
     * Taken from the text set at inflation, so the XML label is the default idle text.
     */
    private CharSequence idleText;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private ValueAnimator spinner;
    private float spinAngle;

    public CircularProgressButton(Context context) {
        this(context, null);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        idleText = getText();
        ringPaint.setStyle(Paint.Style.STROKE);
        // Round caps give the ends of the partial arcs a rounded shape.
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public int getProgress() {
        return progress;
    }

    public void setIdleText(String text) {
        idleText = text;
        // Shown at once only when idle; otherwise it waits for the next setProgress(0).
        if (progress == 0) setText(text);
    }

    public void setIndeterminateProgressMode(boolean indeterminate) {
        this.indeterminate = indeterminate;
        updateSpinner();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // During progress the text is cleared so that only the ring shows.
        if (progress == 0) setText(idleText);
        else if (progress >= 100) setText("\u2713");
        else if (progress < 0) setText("\u2715");
        else setText("");
        updateSpinner();
        invalidate();
    }

    private boolean inProgress() {
        return progress > 0 && progress < 100;
    }

    private void updateSpinner() {
        // All three conditions must hold; requiring attachment stops a spinner from starting
        // outside a window, and onAttachedToWindow checks again.
        boolean spin = indeterminate && inProgress() && isAttachedToWindow();
        // Creates at most one animator, so repeated calls while spinning change nothing.
        if (spin && spinner == null) {
            // One full turn per second at constant speed, repeating forever; each frame stores the
            // angle and redraws.
            spinner = ValueAnimator.ofFloat(0, 360);
            spinner.setDuration(1000);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(a -> {
                spinAngle = (float) a.getAnimatedValue();
                invalidate();
            });
            spinner.start();
        } else if (!spin && spinner != null) {
            // Dropping the reference lets the next spin create a fresh animator.
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateSpinner();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops invalidating while detached; onAttachedToWindow recreates the animator if it is
        // still needed.
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!inProgress()) return;
        // Ring diameter is 60 percent of the shorter side, centred; a 300 by 120 px button gets a
        // 72 px ring.
        float size = Math.min(getWidth(), getHeight()) * 0.6f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        ring.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        ringPaint.setColor(getCurrentTextColor());
        // Indeterminate mode draws a fixed 270 degree arc rotated by spinAngle, and -90 puts angle
        // 0 at the top; otherwise the sweep grows clockwise from the top, e.g. progress 25 sweeps
        // 90 degrees.
        if (indeterminate) canvas.drawArc(ring, spinAngle - 90, 270, false, ringPaint);
        else canvas.drawArc(ring, -90, 360f * progress / 100, false, ringPaint);
    }
}
