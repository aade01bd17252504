/*
 * Keeps at most one loading dialog in a static field. Each create call closes the current one,
 * inflates the loading layout into a dialog with its own style, sizes and centres the window, then
 * shows it. The two overloads differ only in whether the back key and outside taps can cancel the
 * dialog and in the window width. closeDialog stops any animation held and dismisses a showing
 * dialog.
 */
package com.ixmevex.kiker.baseui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixmevex.kiker.R;

public class LoadingDialogManager {

    public static Dialog loadingDialog;

    private static AnimationDrawable anim;

    public static Dialog createLoadingDialog(Context context) {
        // Closing first means two calls in a row leave one visible dialog, with the field pointing
        // to the newest.
        closeDialog();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_load_dialog, null);// 得到加载view
        ImageView loadingIamgeView = v.findViewById(R.id.iv_loading);
        // 创建自定义样式dialog
        loadingDialog = new Dialog(context, R.style.loadDialogStyle);
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(false);//触摸屏幕不会取消
        loadingDialog.setContentView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full width, content height, centred.
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        loadingDialog.show();
        return loadingDialog;
    }

    public static Dialog createLoadingDialog(Context context, boolean mTouchCancel) {
        closeDialog();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_load_dialog, null);// 得到加载view
        ImageView loadingIamgeView = v.findViewById(R.id.iv_loading);
        // 创建自定义样式dialog
        loadingDialog = new Dialog(context, R.style.loadDialogStyle);
        // With true the user can dismiss the dialog directly; that path does not go through
        // closeDialog, so loadingDialog still holds the dismissed dialog until the next create
        // replaces it.
        loadingDialog.setCancelable(mTouchCancel);// 是否可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(mTouchCancel);// 触摸屏幕是否取消
        loadingDialog.setContentView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Unlike the other overload, the window wraps its content in both directions.
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        loadingDialog.show();
        return loadingDialog;
    }

    public static void closeDialog() {
        if (anim != null) {
            anim.stop();
            anim = null;
        }
        // The field is cleared only when a showing dialog is dismissed; a dialog that is not
        // showing stays referenced until the next create replaces it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
