package com.ixmevex.kiker.baseui.widget.wheel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixmevex.kiker.R;

/**
 * Bottom dialog of the wheel_dialog_base layout: a title bar (cancel, title, OK) over a row of
 * picker columns. The views exist from construction on, so the setters work before and after
 * show(). A button whose callback returns true keeps the dialog open; otherwise (or without a
 * callback) the dialog closes.
 */
abstract class WheelDialogBase extends Dialog {
    protected final LinearLayout pickerContainer;
    private final TextView tvTitle, tvCancel, tvOK;

    /** A title-bar button action; true keeps the dialog open. */
    interface ButtonAction {
        boolean keepOpen(View v);
    }

    WheelDialogBase(Context context) {
        super(context, R.style.WheelDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wheel_dialog_base);
        pickerContainer = findViewById(R.id.wheel_id_picker_container);
        tvTitle = findViewById(R.id.wheel_id_title_bar_title);
        tvCancel = findViewById(R.id.wheel_id_title_bar_cancel);
        tvOK = findViewById(R.id.wheel_id_title_bar_ok);
        tvCancel.setOnClickListener(v -> dismiss());
        tvOK.setOnClickListener(v -> dismiss());
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    void setCancel(CharSequence text, ButtonAction action) {
        bind(tvCancel, text, action);
    }

    void setOK(CharSequence text, ButtonAction action) {
        bind(tvOK, text, action);
    }

    private void bind(TextView button, CharSequence text, ButtonAction action) {
        button.setText(text);
        button.setOnClickListener(v -> {
            if (action == null || !action.keepOpen(v)) dismiss();
        });
    }

    /** Adds an equally wide picker column. */
    NumberPicker addColumn() {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        pickerContainer.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }
}
