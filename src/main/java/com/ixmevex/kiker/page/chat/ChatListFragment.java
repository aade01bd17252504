/*
 * Shows the user's conversations with their unread counts below a horizontal strip of mutual
 * matches, and reports the total unread count. initView builds both lists and requests the matches
 * once. reload reads the conversations in the background; it runs on every resume and on each
 * local broadcast of an incoming message, a status change or a conversation change. describe turns
 * one message into a one-line summary, and the chat screen uses it for its tip and call rows.
 */
package com.ixmevex.kiker.page.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalromex.api.Conversation;
import com.dalromex.api.CustomMessage;
import com.dalromex.api.GiftMessage;
import com.dalromex.api.IMessageConvertFactory;
import com.dalromex.api.ImageMessage;
import com.dalromex.api.LoginApi;
import com.dalromex.api.Message;
import com.dalromex.api.MessagingApi;
import com.dalromex.api.ShareLinkMessage;
import com.dalromex.api.TextMessage;
import com.dalromex.api.VoiceMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmevex.kiker.App;
import com.ixmevex.kiker.MainActivity;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseFragment;
import com.ixmevex.kiker.baseui.baseadapter.BaseRecyclerAdapter;
import com.ixmevex.kiker.baseui.baseadapter.RecyclerViewHolder;
import com.ixmevex.kiker.common.CommonManager;
import com.ixmevex.kiker.entity.CardEntity;
import com.ixmevex.kiker.http.ApiManager;
import com.ixmevex.kiker.model.call.CallModel;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The conversations, newest first (pinned ones on top), each with its unread count, under a strip
 * of the user's matches. The total of unread messages goes to the listener set by the host
 * (FragmentMessage), or to MainActivity's tab badge when there is none.
 */
public class ChatListFragment extends BaseFragment {
    /**
     * Stays null unless the host sets it; while null, notifyTotalCount falls back to
     * MainActivity's badge.
     */
    private CommonManager.notifyTotalCountListener notifyTotalCountListener;
    private ConversationAdapter adapter;
    private MatchMemberAdapter matchAdapter;

    /**
     * Any of the registered broadcasts triggers a full reload instead of updating a single row.
     */
    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    public void setNotifyTotalCountListener(CommonManager.notifyTotalCountListener notifyTotalCountListener) {
        this.notifyTotalCountListener = notifyTotalCountListener;
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.fragment_chat_list;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        RecyclerView list = bind(R.id.chat_conversation_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ConversationAdapter(getActivity());
        // launchToSingleChatIm ignores rows whose conversation has no contact number.
        adapter.setOnItemClickListener((view, position) ->
                SingleChatImActivity.launchToSingleChatIm(getActivity(), adapter.getDatas().get(position)));
        list.setAdapter(adapter);
        RecyclerView matchList = bind(R.id.chat_match_list);
        matchList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        matchAdapter = new MatchMemberAdapter(getActivity(), new ArrayList<>());
        matchList.setAdapter(matchAdapter);
        // Matches load only here, once per view creation, while conversations reload on each
        // resume.
        loadMatches();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chat screen marks conversations read, so reloading on return shows the lower unread
        // counts.
        reload();
    }

    @Override
    protected void registerBroadcasts() {
        IntentFilter filter = new IntentFilter(MessagingApi.EVENT_INCOMING_MESSAGE);
        filter.addAction(MessagingApi.EVENT_MESSAGE_STATUS_CHANGED);
        filter.addAction(SingleChatImActivity.EVENT_CONVERSATION_CHANGED);
        // Uses the application-level LocalBroadcastManager, the same instance unregisterBroadcasts
        // uses.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(changeReceiver, filter);
    }

    @Override
    protected void unregisterBroadcasts() {
        LocalBroadcastManager.getInstance(App.getInstance()).unregisterReceiver(changeReceiver);
    }

    /** Reads the conversations from the store in the background and shows them. */
    private void reload() {
        final IMessageConvertFactory factory = MessagingApi.getFactory();
        // Skips the load before initView has built the adapter, while the messaging factory is
        // missing, or when LoginApi.currentAccount is null.
        if (adapter == null || factory == null || LoginApi.currentAccount == null) {
            return;
        }
        // getConversations runs off the main thread, and the second lambda applies its result to
        // the views.
        AsyncTaskUtils.doAsync(() -> factory.getConversations(0, 0), conversations -> {
            // The result can arrive after the activity is gone; a null result leaves the shown
            // list as it was.
            if (isActivityDestryed() || conversations == null) {
                return;
            }
            // Sums the unread counts of all conversations, for example 3, 0 and 5 give a total of
            // 8.
            int unread = 0;
            for (Conversation conversation : conversations) {
                unread += conversation.getUnReadMsgCount();
            }
            adapter.setDatas(conversations);
            adapter.notifyDataSetChanged();
            // The empty placeholder shows only when the store returned no conversations.
            bind(R.id.chat_list_empty).setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
            notifyTotalCount(unread);
        }, e -> Logger.e(TAG, "loadConversationsError:" + Log.getStackTraceString(e)));
    }

    private void notifyTotalCount(int count) {
        // The host's listener takes precedence; otherwise the badge updates only when the fragment
        // sits in MainActivity.
        if (notifyTotalCountListener != null) {
            notifyTotalCountListener.count(count);
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateBadge(this, count);
        }
    }

    /** The users who liked each other with this user, shown above the conversations. */
    private void loadMatches() {
        ApiManager.getInstance().matchLikeEachOhterMemberList(getActivity(), data -> {
            // A failed response or a destroyed activity leaves the strip and its title untouched.
            if (!data.success || isActivityDestryed()) {
                return;
            }
            // Parses the response data as a JSON array of CardEntity with Gson.
            List<CardEntity> cards = new Gson().fromJson(data.data.toString(), new TypeToken<List<CardEntity>>() {
            }.getType());
            matchAdapter.setDatas(cards);
            matchAdapter.notifyDataSetChanged();
            // The title and the strip hide together when there are no matches.
            int visibility = cards.isEmpty() ? View.GONE : View.VISIBLE;
            bind(R.id.chat_match_title).setVisibility(visibility);
            bind(R.id.chat_match_list).setVisibility(visibility);
        });
    }

    /** One line describing a message, for the conversation list and for tips and call-log rows. */
    static String describe(Message msg) {
        // Call signals are tested before the class checks, so any of them reads as a video call
        // whatever its message class.
        if (CallModel.isCallSignal(msg)) {
            return "[Video call]";
        } else if (msg instanceof TextMessage) {
            String text = ((TextMessage) msg).getText();
            // Only texts containing href= go through Html.fromHtml, whose toString drops the tags,
            // so a link reads as its text.
            return text != null && text.contains("href=") ? Html.fromHtml(text).toString() : text;
        } else if (msg instanceof ImageMessage) {
            return "[Picture]";
        } else if (msg instanceof VoiceMessage) {
            return "[Voice message]";
        } else if (msg instanceof GiftMessage) {
            return "[Gift]";
        } else if (msg instanceof ShareLinkMessage) {
            return "[Link]";
        } else if (!(msg instanceof CustomMessage) || ((CustomMessage) msg).getJsonData() == null) {
            return "";
        }
        JSONObject data = ((CustomMessage) msg).getJsonData();
        // Call-log actions map to fixed phrases; any other action is shown as a finished call with
        // its duration.
        if (msg.getType() == CustomMessage.TYPE_CALL_LOG) {
            switch (data.optString("action")) {
                case "cancel_call":
                    return "Video call cancelled";
                case "reject_call":
                    return "Video call declined";
                case "miss_call":
                    return "Missed video call";
                default:
                    int seconds = data.optInt("duration");
                    // For example, a duration of 125 prints Video call 02:05, and a missing
                    // duration gives 00:00.
                    return String.format(Locale.US, "Video call %02d:%02d", seconds / 60, seconds % 60);
            }
        }
        // Other custom messages show their text field, falling back to content, and then to an
        // empty string.
        return data.optString("text", data.optString("content"));
    }

    private static class ConversationAdapter extends BaseRecyclerAdapter<Conversation, RecyclerViewHolder> {
        ConversationAdapter(Context context) {
            super(context, null);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.item_chat_conversation;
        }

        @Override
        public RecyclerViewHolder onCreateItemViewHolder(Context context, View itemView, int viewType) {
            return new RecyclerViewHolder(context, itemView);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, int position, Conversation item) {
            ImageUtils.loadCircleImage(mContext, holder.getImageView(R.id.conv_icon), item.getIconUrl(), R.mipmap.default_head);
            // Falls back to the contact number when the contact name is empty.
            holder.getTextView(R.id.conv_name).setText(TextUtils.isEmpty(item.getContactName()) ? item.getContactNumber() : item.getContactName());
            String draft = item.getDraft();
            // A non-empty draft takes precedence over the last message.
            holder.getTextView(R.id.conv_last_msg).setText(!TextUtils.isEmpty(draft) ? "[Draft] " + draft
                    : item.getLastMessage() == null ? "" : describe(item.getLastMessage()));
            // parseTime returns 0 for a missing or unreadable time, which leaves the time blank.
            long time = MsgViewHolder.parseTime(item.getTime());
            boolean today = time > 0 && DateUtils.isToday(time);
            holder.getTextView(R.id.conv_time).setText(time <= 0 ? ""
                    : new SimpleDateFormat(today ? "HH:mm" : "MM-dd", Locale.getDefault()).format(new Date(time)));
            TextView unread = holder.getTextView(R.id.conv_unread);
            int count = item.getUnReadMsgCount();
            unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            // Counts above 99 are capped, so 120 shows as 99+.
            unread.setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }
}
