/*
 * Draws each entry of the letters array centred in one of a set of equal-height slots, and maps
 * touch positions back to slot indexes. setLetters and refreshKeyList supply the data. refresh and
 * the touch handler both set the highlighted slot through the choose field. Every change calls
 * invalidate so that onDraw repaints. On touch, the highlight is set before the listener is told,
 * so a listener that calls refresh overrides it.
 */
package com.ixmevex.kiker.baseui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixmevex.kiker.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Vertical index bar of letters in equal slots. Touching or sliding over a slot highlights it and
 * reports its letter (blank padding slots report nothing). Letters without an entry in the key
 * list are drawn dimmed.
 */
public class LetterListView extends View {
    /**
     * Never null, because setLetters replaces null with an empty array; onDraw and onTouchEvent
     * both return early when it is empty.
     */
    private String[] letters = new String[0];
    /**
     * Null means no key list has been given yet, and onDraw then treats every letter as present;
     * the map is kept as passed in.
     */
    private Map<String, Integer> keys;
    /**
     * Index of the highlighted slot; -1 highlights none, since no loop index equals it.
     */
    private int choose = -1;
    private OnTouchingLetterChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterListView(Context context) {
        this(context, null);
    }

    public LetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setLetters(String[] letters) {
        this.letters = letters == null ? new String[0] : letters;
        invalidate();
    }

    public String[] getLetters() {
        return letters;
    }

    /** Highlights slot {@code index}. */
    public void refresh(int index) {
        choose = index;
        invalidate();
    }

    /** Letters present as keys (letter to first row) are the ones that have rows. */
    public void refreshKeyList(HashMap<String, Integer> keys) {
        this.keys = keys;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (letters.length == 0) return;
        // Slot height as a float so rounding does not build up down the bar; e.g. 540 px over 27
        // letters gives 20 px per slot.
        float slot = (float) getHeight() / letters.length;
        int primary = getResources().getColor(R.color.color_primary);
        for (int i = 0; i < letters.length; i++) {
            boolean present = keys == null || keys.containsKey(letters[i]);
            paint.setColor(i == choose ? primary : present ? Color.parseColor("#FF5A6275") : Color.parseColor("#FFC3C8D2"));
            paint.setFakeBoldText(i == choose);
            // Baseline that centres the glyph in slot i: ascent is negative, so subtracting half
            // of ascent plus descent moves the baseline below the slot centre; with 20 px slots,
            // slot 3 is centred at 70 px.
            canvas.drawText(letters[i], getWidth() / 2f, slot * i + slot / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.length == 0) return false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Maps the touch Y to a slot and clamps it, so a finger dragged past either end still
            // picks the first or last slot; e.g. Y 130 on a 540 px view with 27 letters gives 6.5,
            // truncated to slot 6.
            int index = Math.min(letters.length - 1, Math.max(0, (int) (event.getY() / getHeight() * letters.length)));
            // Skips the current slot, so sliding within one slot reports it once; also skips blank
            // padding slots, which leaves the previous highlight in place.
            if (index != choose && !TextUtils.isEmpty(letters[index])) {
                refresh(index);
                if (listener != null) listener.onTouchingLetterChanged(letters[index]);
            }
        }
        // Returning true for DOWN keeps the rest of the gesture's MOVE events coming to this view.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
