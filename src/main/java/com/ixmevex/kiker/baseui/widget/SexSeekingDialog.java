/*
 * A bottom-anchored dialog that places the seeking-sex chooser inside a shared wheel dialog frame
 * whose title bar holds cancel and OK buttons. Its views are looked up in onCreate, which the
 * Dialog runs on the first show() or create(), so setTitle, setOKButton, setCancelButton and
 * setCurrentSex need to be called after that. A button tap passes the chooser's current sex and
 * label to that button's callback; a missing callback or one returning false dismisses the dialog,
 * while true leaves it showing.
 */
package com.ixmevex.kiker.baseui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevex.kiker.R;

public class SexSeekingDialog extends Dialog {
    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvOK;
    private SeekingSexChooseView seekingSexChooseView;
    private final String TAG = "SexSeekingDialog";
    private OnClickCallBack cancelCallBack = null;
    private OnClickCallBack okCallBack = null;
    /**
     * Private, so callers only get this dialog through the public constructor with the WheelDialog
     * theme.
     */
    private SexSeekingDialog(Context context, int theme) {
        super(context, theme);
    }
    public SexSeekingDialog(Context context) {
        this(context, R.style.WheelDialog);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView below; requesting it after
        // content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.BOTTOM);//底部
            // Clearing the window background and making the decor view transparent leaves only
            // what the layout itself draws visible.
            getWindow().setBackgroundDrawable(null);
            getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.wheel_dialog_base);
        initView();

    }

    private void initView() {
        LinearLayout pickerContainerV = this.findViewById(R.id.wheel_id_picker_container);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.seeking_sex_dialog,  null, false);
        // The chooser fills the picker container of the shared frame, while the title bar views
        // are found on the dialog itself.
        pickerContainerV.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvTitle = this.findViewById(R.id.wheel_id_title_bar_title);
        tvCancel = this.findViewById(R.id.wheel_id_title_bar_cancel);
        tvOK = this.findViewById(R.id.wheel_id_title_bar_ok);
        seekingSexChooseView = view.findViewById(R.id.seeking_view);
        seekingSexChooseView.setBgColor(Color.parseColor("#ffffff"));

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(cancelCallBack == null){
                    SexSeekingDialog.this.dismiss();

                    return;
                }
                // The chooser's selection is read at tap time, so the callback gets the choice as
                // it stands when the button is pressed.
                if(!cancelCallBack.callBack(v, seekingSexChooseView.getCurrentSelectedSex(), seekingSexChooseView.getCurrentSelectedSexLabel())){
                    SexSeekingDialog.this.dismiss();

                    return;
                }
            }
        });
        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(okCallBack == null){
                    SexSeekingDialog.this.dismiss();

                    return;
                }
                // The OK button follows the same rule as cancel, with its own callback.
                if(!okCallBack.callBack(v, seekingSexChooseView.getCurrentSelectedSex(), seekingSexChooseView.getCurrentSelectedSexLabel())){
                    SexSeekingDialog.this.dismiss();

                    return;
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            // The size is applied after super.show(), so the window it applies to already exists,
            // stretching the dialog across the screen while its height follows the content.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    public void setOKButton(CharSequence confirmText, OnClickCallBack callBack){
        tvOK.setText(confirmText);
        okCallBack = callBack;
    }

    public void setCancelButton(CharSequence cancelText, OnClickCallBack callBack){
        tvCancel.setText(cancelText);
        this.cancelCallBack = callBack;
    }
    /**
     * The string is handed to the chooser as is; which values it accepts is decided by the
     * chooser.
     */
    public void setCurrentSex(String sex){
        seekingSexChooseView.setCurrentSelectedSex(sex);
    }

    /**
     * Return true to keep the dialog open after the tap, or false to let it dismiss.
     */
    public interface OnClickCallBack{
        abstract boolean callBack(View v, String sex, String sexLabel);
    }
}
