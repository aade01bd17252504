/*
 * Builds one NumberPicker per non-empty column through addColumn into pickerContainer, and on a
 * button press maps each picker's value back to the item at that index. setItems has to run before
 * setSelected and before a button is pressed, since both read the items and pickers arrays it
 * fills.
 */
package com.ixmevex.kiker.baseui.widget.wheel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.ixmevex.kiker.baseui.widget.wheel.base.WheelItem;

/**
 * Wheel dialog with up to five independent columns; a null or empty item array leaves that
 * column out (and reports null for it).
 */
public class ColumnWheelDialog<T1 extends WheelItem, T2 extends WheelItem, T3 extends WheelItem,
        T4 extends WheelItem, T5 extends WheelItem> extends WheelDialogBase {
    /**
     * For a left-out column, items[c] and pickers[c] are both null, so selection and reporting
     * skip it.
     */
    private final WheelItem[][] items = new WheelItem[5][];
    private final NumberPicker[] pickers = new NumberPicker[5];

    public ColumnWheelDialog(Context context) {
        super(context);
    }

    public void setItems(T1[] items1, T2[] items2, T3[] items3, T4[] items4, T5[] items5) {
        // Clears earlier columns so setItems can be called again with new data.
        pickerContainer.removeAllViews();
        WheelItem[][] all = {items1, items2, items3, items4, items5};
        for (int c = 0; c < 5; c++) {
            items[c] = all[c] == null || all[c].length == 0 ? null : all[c];
            pickers[c] = null;
            if (items[c] == null) continue;
            String[] texts = new String[items[c].length];
            for (int i = 0; i < texts.length; i++) texts[i] = items[c][i].getShowText();
            NumberPicker picker = addColumn();
            picker.setMinValue(0);
            // Picker values are item indexes: 3 items give values 0 to 2, shown as the items'
            // texts.
            picker.setMaxValue(texts.length - 1);
            picker.setDisplayedValues(texts);
            // Stops scrolling at the first and last row instead of wrapping around.
            picker.setWrapSelectorWheel(false);
            pickers[c] = picker;
        }
    }

    /** Selects a row per column (clamped to the column's rows). */
    public void setSelected(int s1, int s2, int s3, int s4, int s5) {
        int[] selected = {s1, s2, s3, s4, s5};
        for (int c = 0; c < 5; c++) {
            // Example: with 3 rows, 7 becomes 2 and -1 becomes 0.
            if (pickers[c] != null) pickers[c].setValue(Math.max(0, Math.min(selected[c], items[c].length - 1)));
        }
    }

    public void setCancelButton(CharSequence text, OnClickCallBack<T1, T2, T3, T4, T5> callBack) {
        // A null callback passes a null listener on to the base dialog.
        setCancel(text, callBack == null ? null : v -> report(v, callBack));
    }

    public void setOKButton(CharSequence text, OnClickCallBack<T1, T2, T3, T4, T5> callBack) {
        setOK(text, callBack == null ? null : v -> report(v, callBack));
    }

    @SuppressWarnings("unchecked")
    private boolean report(View v, OnClickCallBack<T1, T2, T3, T4, T5> callBack) {
        WheelItem[] chosen = new WheelItem[5];
        for (int c = 0; c < 5; c++) {
            if (pickers[c] != null) chosen[c] = items[c][pickers[c].getValue()];
        }
        // The casts hold because each chosen item came from the matching typed column array;
        // left-out columns pass null.
        return callBack.callBack(v, (T1) chosen[0], (T2) chosen[1], (T3) chosen[2], (T4) chosen[3], (T5) chosen[4]);
    }

    /** Return true to keep the dialog open, false to close it. */
    public interface OnClickCallBack<T1, T2, T3, T4, T5> {
        boolean callBack(View v, T1 item1, T2 item2, T3 item3, T4 item4, T5 item5);
    }
}
