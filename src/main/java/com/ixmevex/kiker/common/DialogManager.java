/*
 * Builds and shows the app's dialogs as static helpers; each inflates or builds its view, wires
 * its buttons and returns the Dialog so callers can dismiss it later. Most dialogs are shown
 * before they are returned, but showRandomMatchDialog shows itself only after its server request
 * returns members. Button handlers call ApiManager for likes and reports, App for logout, the
 * login manager for sign-in, and rateNow for the store page, which showUpgradeDialog reuses.
 */
package com.ixmevex.kiker.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.baseui.widget.OptionTitleDialog;
import com.ixmevex.kiker.baseui.widget.button.CircularProgressButton;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.page.home.RandomMemberAdapter;
import com.ixmevex.kiker.page.login.FacebookLoginManager;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DialogManager {
    /**
     * Back and outside touches are ignored, so the user must pick a button. Either listener may be
     * null; the wrapper then does nothing and the button simply closes the dialog.
     */
    public static AlertDialog showOKCancelDialog(final Context context, String title, String msg, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (okListener != null) {
                            okListener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelListener != null) {
                            cancelListener.onClick(dialog, which);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Delegates to OptionTitleDialog's builder and shows the result; header may be null, as
     * showReportDialog passes.
     */
    public static Dialog showItemsDialog(Context context, String title, String[] items, View header, AdapterView.OnItemClickListener itemClickListener) {
        OptionTitleDialog dialog = OptionTitleDialog.Builder(context, title, items, header, itemClickListener);
        dialog.show();
        return dialog;
    }

    /**
     * Same as the overload above, plus a listener that runs when the dialog is dismissed.
     */
    public static Dialog showItemsDialog(Context context, String title, String[] items, View header, AdapterView.OnItemClickListener itemClickListener, DialogInterface.OnDismissListener dismissListener) {
        OptionTitleDialog dialog = OptionTitleDialog.Builder(context, title, items, header, itemClickListener, dismissListener);
        dialog.show();
        return dialog;
    }

    /**
     * Returns the dialog before it is visible. It is shown only when randomMemberList succeeds
     * with at least one member, so on failure or an empty list the user sees nothing.
     */
    public static Dialog showRandomMatchDialog(BaseActivity activity) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.random_match_like, null);
        final Dialog dialog = new Dialog(activity, R.style.customdialog);
        dialog.setCancelable(false);
        dialog.setContentView(contentView);


        RecyclerView recentlyView = contentView.findViewById(R.id.recently_random);
        // Three columns fit the nine-member cap applied below, giving at most three rows.
        recentlyView.setLayoutManager(new GridLayoutManager(activity, 3));

        List<CardEntity> recentlyViewEntitys = new ArrayList<>();
        RandomMemberAdapter adapter = new RandomMemberAdapter(activity, recentlyViewEntitys);
        recentlyView.setAdapter(adapter);

        contentView.findViewById(R.id.cancel_btn).setOnClickListener(view -> {
            dialog.dismiss();
        });
        final CircularProgressButton btRequest = contentView.findViewById(R.id.btRequest);

        btRequest.setOnClickListener(view -> {
            // With nothing checked, the button just closes the dialog and sends no request.
            if (adapter.getCheckedDatas().isEmpty()) {
                dialog.dismiss();
                return;
            }
            // Sets progress 0, switches to indeterminate mode, then sets 50 before saveLikeAll
            // runs. Success sets 100 and dismisses; failure sets -1 and leaves the dialog open for
            // another try.
            btRequest.setProgress(0);
            btRequest.setIndeterminateProgressMode(true);
            btRequest.setProgress(50);
            ApiManager.getInstance().saveLikeAll(activity, adapter.getCheckedDatas(), objectResponseData -> {
                if (objectResponseData.success) {
                    activity.showToast("You liked them successfully.");
                    btRequest.setProgress(100);
                    dialog.dismiss();
                } else {
                    btRequest.setProgress(-1);

                }
            });
        });

        ApiManager.getInstance().randomMemberList(activity, data -> {
            if (data.success) {
                JSONArray array = (JSONArray) data.data;
                Gson gson = new Gson();
                Type type = new TypeToken<List<CardEntity>>() {
                }.getType();
                List<CardEntity> datas = gson.fromJson(array.toString(), type);
                if (datas != null && datas.size() > 0) {
                    // Caps the list at nine: with 12 members, subList(0, 9) keeps the first nine,
                    // and subList is a view over the parsed list.
                    adapter.setDatas(datas.size() > 9 ? datas.subList(0, 9) : datas);
                    adapter.notifyDataSetChanged();
                    dialog.show();
                }
            }

        });
        return dialog;
    }

    public static void showReportDialog(Context context, String userId, ApiManager.RequestCallbackListenser requestCallbackListenser) {
        String[] report = new String[]{"Makes me uncomfortable", "Inappropriate content", "Pron or stolen photo",
                "Spam or scam"};
        // The chosen reason text itself, not its index, is what reportUser sends.
        showItemsDialog(context, "Report", report,
                null, (parent, view, position, id) -> {
                    ApiManager.getInstance().reportUser(context, userId, report[position], requestCallbackListenser);
                });
    }

    /**
     * Only disagree has a consequence: it dismisses the dialog and logs the user out through
     * App.logout with 0. The other button just closes, and back or outside touches are ignored
     * because the dialog is not cancelable.
     */
    public static Dialog showRuleDialog(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_rule_intro, null);
        final Dialog dialog = new Dialog(context, R.style.customdialog);
        dialog.setCancelable(false);
        dialog.setContentView(contentView);
        View btRequest = contentView.findViewById(R.id.btRequest);
        TextView disagree = contentView.findViewById(R.id.disagree);
        btRequest.setOnClickListener(view -> {
            dialog.dismiss();
        });

        disagree.setOnClickListener(view -> {
            dialog.dismiss();
            App.getInstance().logout(context, 0);
        });
        dialog.show();
        return dialog;
    }

    /**
     * clickListener may be null, and the dialog is dismissed before it runs. The content view is
     * made visible only for a non-empty conent; otherwise its visibility stays as the layout sets
     * it.
     */
    public static Dialog showOkDialog(Context context, String title, String conent, View.OnClickListener clickListener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_success, null);
        final Dialog dialog = new Dialog(context, R.style.customdialog);
        dialog.setCancelable(false);
        dialog.setContentView(contentView);

        View btRequest = contentView.findViewById(R.id.btRequest);

        TextView tvTips = contentView.findViewById(R.id.tips);
        btRequest.setOnClickListener(view -> {
            dialog.dismiss();
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        });
        tvTips.setText(title);
        TextView tContent = contentView.findViewById(R.id.content);
        if (!TextUtils.isEmpty(conent)) {
            tContent.setVisibility(View.VISIBLE);
            tContent.setText(conent);
        }
        dialog.show();

        return dialog;
    }

    /**
     * Unlike the other custom dialogs, this one is cancelable and sits at the bottom of the screen
     * with a light dim of 0.3.
     */
    public static Dialog showOtherLoginDialog(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_login_facebook, null);
        final Dialog dialog = new Dialog(context, R.style.customdialog);
        dialog.setCancelable(true);
        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.3f;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(windowParams);

        View facebookView = contentView.findViewById(R.id.facebook_sign);

        ImageUtils.buttonEffect(facebookView);

        // Starts the login flow with the given context, then dismisses the dialog.
        facebookView.setOnClickListener(view -> {
            FacebookLoginManager.getInstance().faceBookLogin(context);
            dialog.dismiss();
        });

        dialog.show();

        return dialog;
    }

    /**
     * First tries a market URI limited to the store app's package. If no activity resolves it,
     * falls back to the https details page for any handler. When neither resolves, nothing is
     * launched and the user sees no message.
     */
    public static void rateNow(Context context) {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id="
                            + context.getPackageName()));
            rateIntent.setPackage("com.android.vending");
            ComponentName componentName = rateIntent.resolveActivity(context
                    .getPackageManager());
            if (componentName != null) {
                context.startActivity(rateIntent);
            } else {
                rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent
                        .setData(Uri
                                .parse("https://play.google.com/store/apps/details?id="
                                        + context.getPackageName()));
                componentName = rateIntent.resolveActivity(context
                        .getPackageManager());
                if (componentName != null) {
                    context.startActivity(rateIntent);
                }
            }
        } catch (ActivityNotFoundException e) {
            Logger.e(DialogManager.class.getSimpleName(), "GoogleMarket Intent not found");
        }
    }

    /**
     * When mustUpgrate is true, the dialog is not cancelable, the cancel button is hidden, and the
     * dialog stays open after the update button opens the store, so the user cannot dismiss it.
     * When it is false, every one of those ways closes it.
     */
    public static Dialog showUpgradeDialog(Context context, boolean mustUpgrate, String version_name, String version_content) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_new_version, null);
        final Dialog dialog = new Dialog(context, R.style.customdialog);
        dialog.setCancelable(!mustUpgrate);
        dialog.setCanceledOnTouchOutside(!mustUpgrate);
        dialog.setContentView(contentView);
        TextView tVersionName = contentView.findViewById(R.id.version_name);
        tVersionName.setText(version_name);
        TextView tVersionContent = contentView.findViewById(R.id.version_content);
        tVersionContent.setText(version_content);

        View btRequest = contentView.findViewById(R.id.btRequest);
        ImageUtils.buttonEffect(btRequest);

        btRequest.setOnClickListener(view -> {
            rateNow(context);
            if (!mustUpgrate) {
                dialog.dismiss();
            }
        });
        if (mustUpgrate) {
            contentView.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        }
        // The listener is set even when the button is hidden; a view set to GONE receives no
        // clicks.
        contentView.findViewById(R.id.cancel_btn).setOnClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
        return dialog;
    }


    /**
     * A callback pair for a custom dialog's OK and cancel buttons; onOkClick also receives the
     * selected items and the dialog itself.
     */
    public interface OnDialogListener {
        void onOkClick(View view, CharSequence[] selected, Dialog customDialog);

        void onCancelClick(View v);
    }
}
