/*
 * Builds the whole dialog in code: a white vertical column holding an optional bold title, a
 * ListView of the option strings and a cancel row. The dismiss listener is attached after the
 * content is set. The constructor is private, so instances come only from the static Builder
 * methods. show then pins the window to the bottom edge at full width. Both an option tap and
 * cancel go through dismiss, so the dismiss listener runs for either.
 */
package com.ixmevex.kiker.baseui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmevex.kiker.R;

/**
 * Bottom dialog with an optional title over a list of options. A tap on an option reports its
 * index (0 = first option) to the listener and closes the dialog.
 */
public class OptionTitleDialog extends Dialog {

    /**
     * Private, so every instance gets its content from Builder; the WheelDialog style resource is
     * the dialog's theme.
     */
    private OptionTitleDialog(Context context) {
        super(context, R.style.WheelDialog);
    }

    /**
     * Shorthand for the full Builder with no dismiss listener.
     */
    public static OptionTitleDialog Builder(Context context, String title, String[] items, View header,
                                            AdapterView.OnItemClickListener listener) {
        return Builder(context, title, items, header, listener, null);
    }

    /**
     * @param header the view the options are about (already shown elsewhere, so it is not added
     *               to the dialog)
     */
    public static OptionTitleDialog Builder(Context context, String title, String[] items, View header,
                                            AdapterView.OnItemClickListener listener,
                                            DialogInterface.OnDismissListener dismissListener) {
        OptionTitleDialog dialog = new OptionTitleDialog(context);
        // Must come before the setContentView call further down, because Android rejects window
        // feature requests once content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts the 14 dp row padding below to pixels; at density 2 each padding is 28 px.
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // A null or empty title leaves the title row out, so the list starts at the top.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(0, (int) (14 * dp), 0, (int) (14 * dp));
            root.addView(titleView);
        }
        ListView list = new ListView(context);
        // Each option string becomes one row of the platform's single-line item layout, so the
        // position in the click callback is the array index.
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Closes the dialog first, then forwards the tap unchanged; with a null listener a tap
            // only closes it.
            dialog.dismiss();
            if (listener != null) listener.onItemClick(parent, view, position, id);
        });
        root.addView(list);
        TextView cancel = new TextView(context);
        cancel.setText(android.R.string.cancel);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, (int) (14 * dp), 0, (int) (14 * dp));
        // Cancel only dismisses, so no item callback fires, though the dismiss listener still
        // does.
        cancel.setOnClickListener(v -> dialog.dismiss());
        root.addView(cancel);
        dialog.setContentView(root);
        // Null is accepted and means no dismiss callback.
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    @Override
    public void show() {
        // Window gravity and size are set after super.show, so they apply to the window being
        // shown: width fills the screen and height wraps the content.
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
