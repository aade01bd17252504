/*
 * Builds and shows a bottom-anchored dialog with a four-column gift grid, the stored coin balance,
 * and one button that either buys the selected gift or opens the top-up page. The grid starts with
 * the adapter's built-in gifts. loadCache can replace them with a list from the local cache or,
 * when that is empty, from the server, which is then cached for a day. A successful purchase
 * writes the returned balance into the saved user info and sends a gift message in the
 * conversation with userId. It then hands that message to the listener and closes the dialog.
 */
package com.ixmevex.kiker.page.common;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.common.ACache;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.entity.GiftItem;
import com.ixmevex.kiker.entity.UserInfo;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.dalromex.api.Message;
import com.dalromex.api.MessagingApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GiftDialogManager {
    public interface OnSendGiftSuccessListener {
        void giftMessageSend(Message giftMessage);
    }

    public static Dialog showGiftDialog(BaseActivity activity, String userId, OnSendGiftSuccessListener listener) {
        View giftView = LayoutInflater.from(activity).inflate(R.layout.gift_list, null);
        final Dialog dialog = new Dialog(activity, R.style.customdialog);

        dialog.setCancelable(true);
        dialog.setContentView(giftView);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Set after setContentView, when the view already has layout params from the dialog, so
        // the sheet spans the full display width.
        giftView.getLayoutParams().width = giftView.getResources().getDisplayMetrics().widthPixels;
        RecyclerView giftListView = giftView.findViewById(R.id.gift_listview);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 4);
        // A low dim value keeps the screen behind the sheet mostly visible.
        dialog.getWindow().getAttributes().dimAmount = 0.1f;
        giftListView.setLayoutManager(layoutManager);
        GiftItemAdapter adapter = new GiftItemAdapter(activity, new ArrayList<>());
        giftListView.setAdapter(adapter);
        TextView sendBtn = giftView.findViewById(R.id.topup_btn);
        TextView coinText = giftView.findViewById(R.id.coin_text);
        // Read once when the dialog opens; both click handlers use this captured copy, so a
        // purchase made in this dialog does not change it.
        int currBalance = SPUtil.getUserInfo().balance;
        // Any gift selection with a positive balance relabels the button "Send"; deselecting does
        // not change the label back.
        adapter.setOnItemClickListener((view, position) -> {
            if(currBalance > 0) sendBtn.setText("Send");
        });
        coinText.setText("" + currBalance);
        sendBtn.setOnClickListener(v -> {
            boolean jumpToTopUp = false;
            // With nothing selected (-1) or a balance of zero or less, the button opens top-up
            // instead; for example, balance 0 with a gift selected still goes to top-up.
            if (adapter.getCurrentSelectedItem() == -1 || currBalance <= 0) {
                jumpToTopUp = true;
            } else {
                // The selected value is the gift's index, which the adapter keeps equal to its
                // list position, so it can index getDatas directly.
                GiftItem gift = adapter.getDatas().get(adapter.getCurrentSelectedItem());
                // The loading view stays visible until the purchase callback hides it, whether the
                // purchase succeeds or fails.
                giftView.findViewById(R.id.loading_gift).setVisibility(View.VISIBLE);
                ApiManager.getInstance().buygifts(activity, gift, userId, data -> {
                    giftView.findViewById(R.id.loading_gift).setVisibility(View.GONE);
                    if (data.success) {
                        try {
                            // The response data is expected to be a JSONObject with a "balance"
                            // int; if reading it throws, the error is only printed and the gift
                            // message is still sent.
                            int balance = ((JSONObject) data.data).getInt("balance");
                            UserInfo info = SPUtil.getUserInfo();
                            info.balance = balance;
                            SPUtil.saveUserInfo(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The gift's image path is the payload of the chat message.
                        Message message = MessagingApi.getConversation(userId).sendGiftMessage(gift.image);
                        if(listener != null) {
                            listener.giftMessageSend(message);
                        }
                        dialog.dismiss();
                    } else {
                        // On failure the dialog stays open so the user can retry.
                        activity.showToast("Sent gift failed, Please try again later");
                    }
                });
            }
            // Runs only when the checks above chose top-up; the dialog is closed after the page is
            // launched.
            if (jumpToTopUp) {
                Bundle args = new Bundle();
                args.putInt(Constants.DATA_KEY, CommonActivity.PAGE_TOP_UP);
                activity.lunchActivity(CommonActivity.class, args);
                dialog.dismiss();
            }
        });
        // Shown before loading starts, so the isShowing check in the callback reflects whether the
        // user has already closed it.
        dialog.show();
        loadCache(new OnLoadGiftListDataListener() {
            @Override
            public void loaded(List<GiftItem> items) {
                // Results that arrive after the dialog closes or the activity is finishing or
                // destroyed are dropped.
                if (dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    adapter.updateData(items);
                }
            }
        });
        return dialog;
    }

    private interface OnLoadGiftListDataListener {
        void loaded(List<GiftItem> items);
    }

    /**
     * Uses AsyncTaskUtils.doAsync with three lambdas: the first reads and parses the cached list,
     * the second receives that list, and the third logs any error.
     */
    private static void loadCache(OnLoadGiftListDataListener listener) {
        AsyncTaskUtils.doAsync(() -> {
                    ACache cache = ACache.get(MessagingApi.mContext);
                    String json = cache.getAsString("cache_gift_list");
                    List<GiftItem> items = null;
                    // A missing or empty cache entry becomes an empty list, which makes the result
                    // handler fetch from the server.
                    if (TextUtils.isEmpty(json)) {
                        items = new ArrayList<>();
                    } else {
                        Gson gson = new Gson();
                        items = gson.fromJson(json, new TypeToken<List<GiftItem>>() {
                        }.getType());
                    }
                    return items;
                },
                data -> {
                    if (!data.isEmpty()) {
                        listener.loaded(data);
                    } else {
                        ApiManager.getInstance().getallgift(MessagingApi.mContext, response -> {
                            // If the request fails the listener is never called, so the dialog
                            // keeps the built-in gifts.
                            if (response.success) {
                                ACache cache = ACache.get(MessagingApi.mContext);
                                Gson gson = new Gson();
                                // The server data is parsed into gifts and serialized again, and
                                // that JSON is stored for 60*60*24 = 86400 seconds, one day.
                                List<GiftItem> items = gson.fromJson(response.data.toString(),
                                        new TypeToken<List<GiftItem>>() {
                                        }.getType());
                                String jsonStr = gson.toJson(items);
                                cache.put("cache_gift_list", jsonStr, 60 * 60 * 24);
                                listener.loaded(items);
                            }
                        });
                    }
                },
                e -> {
                    e.printStackTrace();
                    Logger.e("GiftCache", "loadGiftCacheDataError:" + Log.getStackTraceString(e));
                });
    }

    public interface OnDialogListener {
        void onOkClick(View view, CharSequence[] selected, Dialog dialog);

        void onCancelClick(View view);
    }
}
