package com.ixmevex.kiker.baseui.widget.wheel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Wheel dialog picking a date (and optionally a time) inside a date area: columns year, month,
 * day, hour, minute, as many as configShowUI asks for. Each column offers only the values that
 * keep the date inside the area; fields not shown are zero (month January, day 1).
 */
public class DateTimeWheelDialog extends WheelDialogBase {
    public static final int SHOW_YEAR = 0, SHOW_YEAR_MONTH = 1, SHOW_YEAR_MONTH_DAY = 2,
            SHOW_YEAR_MONTH_DAY_HOUR = 3, SHOW_YEAR_MONTH_DAY_HOUR_MINUTE = 4;
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE};

    private final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
    private int shown = SHOW_YEAR_MONTH_DAY_HOUR_MINUTE;
    private final Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
    private final Calendar selected = Calendar.getInstance();

    public DateTimeWheelDialog(Context context) {
        super(context);
        start.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        end.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        for (int i = 0; i < FIELDS.length; i++) {
            pickers[i] = addColumn();
            pickers[i].setWrapSelectorWheel(false);
            pickers[i].setOnValueChangedListener((picker, oldVal, newVal) -> onPicked());
        }
        configShowUI(SHOW_YEAR_MONTH_DAY_HOUR_MINUTE);
    }

    /** One of the SHOW_* constants: the number of columns shown, minus one. */
    public void configShowUI(int config) {
        shown = Math.max(SHOW_YEAR, Math.min(SHOW_YEAR_MONTH_DAY_HOUR_MINUTE, config));
        for (int i = 0; i < FIELDS.length; i++) pickers[i].setVisibility(i <= shown ? View.VISIBLE : View.GONE);
        setSelected(selected.getTime());
    }

    /**
     * @param keepLastSelected keep the current date (moved into the area if outside) instead of
     *                         selecting the start of the area
     */
    public void setDateArea(Date startDate, Date endDate, boolean keepLastSelected) {
        start.setTime(startDate);
        end.setTime(endDate);
        setSelected(keepLastSelected ? selected.getTime() : startDate);
    }

    public void updateSelectedDate(Date date) {
        setSelected(date);
    }

    public void setCancelButton(CharSequence text, WheelDialogCallBack callBack) {
        setCancel(text, callBack == null ? null : v -> callBack.onClick(v, selected.getTime()));
    }

    public void setOKButton(CharSequence text, WheelDialogCallBack callBack) {
        setOK(text, callBack == null ? null : v -> callBack.onClick(v, selected.getTime()));
    }

    private void onPicked() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(pickers[0].getValue(), pickers[1].getValue() - 1, 1);
        // Keep the day within the chosen month (31 March -> February gives 28/29).
        c.set(Calendar.DAY_OF_MONTH, Math.min(pickers[2].getValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        c.set(Calendar.HOUR_OF_DAY, pickers[3].getValue());
        c.set(Calendar.MINUTE, pickers[4].getValue());
        setSelected(c.getTime());
    }

    /** Selects the date, truncated to the shown fields and moved into the area, and refreshes the columns. */
    private void setSelected(Date date) {
        selected.setTime(date);
        for (int i = shown + 1; i < FIELDS.length; i++) selected.set(FIELDS[i], i == 2 ? 1 : 0);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        if (selected.before(start)) selected.setTime(start.getTime());
        if (selected.after(end)) selected.setTime(end.getTime());
        boolean atStart = true, atEnd = true;
        for (int i = 0; i < FIELDS.length; i++) {
            int f = FIELDS[i], value = selected.get(f);
            // The month column shows 1..12 (Calendar's 0..11 plus one).
            int shift = f == Calendar.MONTH ? 1 : 0;
            // A column is bounded by the area only while every column before it sits on the bound.
            int min = (atStart ? start.get(f) : selected.getActualMinimum(f)) + shift;
            int max = (atEnd ? end.get(f) : selected.getActualMaximum(f)) + shift;
            // Order the two calls so the range never turns upside down on the way.
            if (min > pickers[i].getMaxValue()) {
                pickers[i].setMaxValue(max);
                pickers[i].setMinValue(Math.min(min, max));
            } else {
                pickers[i].setMinValue(Math.min(min, max));
                pickers[i].setMaxValue(max);
            }
            pickers[i].setValue(value + shift);
            atStart &= value == start.get(f);
            atEnd &= value == end.get(f);
        }
    }

    /** Return true to keep the dialog open, false to close it. */
    public interface WheelDialogCallBack {
        boolean onClick(View v, Date selectedDate);
    }
}
