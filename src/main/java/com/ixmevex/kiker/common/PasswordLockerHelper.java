/*
 * Builds a bottom keypad dialog in code for entering a fixed-length numeric code and reports every
 * key press to a listener. One shared instance holds the dialog and the digits typed so far.
 * Opening a new dialog therefore dismisses any dialog still showing and starts again from the
 * digits passed in. Digits stop being accepted at CODE_LENGTH, and reaching that length dismisses
 * the dialog and hands the full code to onOkClick.
 */
package com.ixmevex.kiker.common;

import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * Keypad dialog for entering a 5-digit code. Each digit, deletion and cancel is reported to the
 * listener; when the fifth digit is typed the dialog closes and onOkClick gets the whole code.
 */
public class PasswordLockerHelper {
    /**
     * Also caps the starting value passed to showUnlockDialog.
     */
    public static final int CODE_LENGTH = 5;
    /** Code type whose digits are masked in the dialog; other types show them. */
    public static final int TYPE_PASSWORD = 1;

    public interface OnDialogListener {
        void onOkClick(String value);

        void onValueAdded(String key);

        void onCancelClick();

        void onDelValue();
    }

    private static PasswordLockerHelper instance;
    private Dialog dialog;
    /**
     * Digits of the dialog now open, shared by every key handler and by the display refresh.
     */
    private String value;

    public static synchronized PasswordLockerHelper getInstance() {
        if (instance == null) {
            instance = new PasswordLockerHelper();
        }
        return instance;
    }

    /**
     * @param codeType     TYPE_PASSWORD masks the digits, any other type (e.g. 2 for an emailed
     *                     code) shows them
     * @param currentValue the digits already entered, or null
     */
    public void showUnlockDialog(FragmentActivity activity, int codeType, String currentValue, OnDialogListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The old dialog's dismiss listener compares d against the field, so it will not clear the
        // new dialog assigned below.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        value = currentValue == null ? "" : currentValue;
        // A starting value of 1234567 keeps only 12345.
        if (value.length() > CODE_LENGTH) {
            value = value.substring(0, CODE_LENGTH);
        }
        Dialog d = new Dialog(activity);
        dialog = d;
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and the Cancel key both go through cancel, so onCancelClick fires for
        // either one.
        d.setOnCancelListener(di -> listener.onCancelClick());
        // The singleton must not keep the activity alive once the dialog is gone.
        d.setOnDismissListener(di -> {
            if (dialog == d) {
                dialog = null;
            }
        });

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = dp(activity, 12);
        root.setPadding(pad, pad, pad, pad);

        TextView display = new TextView(activity);
        display.setGravity(Gravity.CENTER);
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        display.setMinHeight(dp(activity, 48));
        root.addView(display);
        // Password codes replace each character with a bullet, so 123 shows as three bullets.
        Runnable refresh = () -> display.setText(codeType == TYPE_PASSWORD
                ? value.replaceAll(".", "\u2022") : value);
        refresh.run();

        // Laid out three per row as a 4 by 3 grid, with Cancel and Delete on either side of 0.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "Cancel", "0", "Delete"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(activity);
                root.addView(row);
            }
            String key = keys[i];
            Button button = new Button(activity);
            button.setText(key);
            button.setAllCaps(false);
            // Equal weights give the three buttons of a row equal widths.
            row.addView(button, new LinearLayout.LayoutParams(0, dp(activity, 56), 1));
            button.setOnClickListener(v -> {
                if ("Cancel".equals(key)) {
                    d.cancel();
                } else if ("Delete".equals(key)) {
                    // Delete on an empty value changes nothing and reports nothing.
                    if (!value.isEmpty()) {
                        value = value.substring(0, value.length() - 1);
                        refresh.run();
                        listener.onDelValue();
                    }
                } else if (value.length() < CODE_LENGTH) {
                    value += key;
                    refresh.run();
                    listener.onValueAdded(key);
                    // This path calls dismiss rather than cancel, so onCancelClick does not fire.
                    // The dialog is gone before onOkClick runs.
                    if (value.length() == CODE_LENGTH) {
                        d.dismiss();
                        listener.onOkClick(value);
                    }
                }
            });
        }
        d.setContentView(root);
        Window window = d.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    private static int dp(FragmentActivity activity, int dp) {
        // Rounds to the nearest pixel: 12 dp at density 2.625 gives 31.5 + 0.5, which truncates to
        // 32.
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
