/*
 * Runs a one-to-one chat keyed by the contact number passed in the intent. It fills a shared
 * message list from the store, loads older pages when the user scrolls to the top, and appends
 * messages that are sent or received. Each row is bound through a view holder chosen by message
 * kind and direction. The same messages list is read by the adapter and passed to every view
 * holder, so each change is followed by the matching adapter notification. Paging needs a
 * non-negative conversation key id, which loadLatest or an incoming message supplies. Call signals
 * are left out of every load and every broadcast.
 */
package com.ixmevex.kiker.page.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalromex.api.Conversation;
import com.dalromex.api.CustomMessage;
import com.dalromex.api.GiftMessage;
import com.dalromex.api.IMessageConvertFactory;
import com.dalromex.api.ImageMessage;
import com.dalromex.api.Message;
import com.dalromex.api.MessagingApi;
import com.dalromex.api.TextMessage;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.baseui.BaseActivity;
import com.ixmevex.kiker.common.Constants;
import com.ixmevex.kiker.common.MediaPicker;
import com.ixmevex.kiker.model.call.CallModel;
import com.ixmevex.kiker.model.chat.ChatStoreHelper;
import com.ixmevex.kiker.page.call.OutgoingCallActivity;
import com.ixmevex.kiker.page.common.GiftDialogManager;
import com.ixmevex.kiker.page.common.WholeImageActivity;
import com.ixmevex.kiker.utils.AsyncTaskUtils;
import com.ixmevex.kiker.utils.BitmapUtils;
import com.ixmevex.kiker.utils.FileUtils;
import com.ixmevex.kiker.utils.ImageUtils;
import com.ixmevex.kiker.utils.Logger;
import com.ixmevex.kiker.utils.SPUtil;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One-to-one chat with a user: the stored messages (older ones load when the list is scrolled to
 * the top), sending text, pictures and gifts, resending failed messages and starting a video call.
 * New and changed messages arrive through the messaging layer's local broadcasts.
 */
public class SingleChatImActivity extends BaseActivity implements MsgViewHolder.OnMessageItemClickListener {
    /** A conversation changed without a new message (name, icon, a removed call signal); extra Constants.DATA_KEY = chat id. */
    public static final String EVENT_CONVERSATION_CHANGED = "com.ultralinked.voip.convInfochanged";
    /**
     * Carries the contact number, which serves as chatId and as the key for the store lookup.
     */
    private static final String EXTRA_CHAT_ID = "chat_id";
    /**
     * Every page asks for 20 messages, and a page shorter than that means the start of the history
     * has been reached.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Each kind gives two view types, kind*2 for received and kind*2+1 for own messages, so an own
     * picture is type 3.
     */
    private static final int KIND_TEXT = 0, KIND_IMAGE = 1, KIND_GIFT = 2, KIND_TIPS = 3, KIND_CALL = 4;

    /**
     * A local Conversation built from the intent; from the store it takes only its key id, plus
     * the name and icon when the intent had no name.
     */
    private Conversation conversation;
    private String chatId;
    /**
     * Avatar URL for own messages, read once from the saved user info.
     */
    private String myIcon;
    private final ArrayList<Message> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private RecyclerView listView;
    /**
     * Stops a second page load from starting while one is running.
     */
    private boolean loadingOlder;
    /**
     * Set by a short page and then blocks further paging.
     */
    private boolean noOlder;

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the message the broadcast carries; a broadcast without one is ignored.
            Message msg = (Message) intent.getSerializableExtra(MessagingApi.EXTRA_MESSAGE);
            // Drops the message if initView finished early, if it is a call signal, or if it
            // belongs to another chat.
            if (msg == null || conversation == null || CallModel.isCallSignal(msg) || !belongsHere(msg)) {
                return;
            }
            if (MessagingApi.EVENT_INCOMING_MESSAGE.equals(intent.getAction())) {
                // New messages are appended, while status and progress changes only refresh a
                // message that is already shown.
                addOrUpdate(msg, true);
                if (!msg.isSender()) {
                    // Received messages are marked read at once because this chat is open.
                    MessagingApi.getFactory().conversationRead(msg.getConversationId());
                }
            } else {
                addOrUpdate(msg, false);
            }
        }
    };

    public static void launchToSingleChatIm(Context context, Conversation conversation) {
        // With no contact number there is no chat id, so nothing is launched.
        if (conversation == null || TextUtils.isEmpty(conversation.getContactNumber())) {
            return;
        }
        Intent intent = new Intent(context, SingleChatImActivity.class);
        intent.putExtra(EXTRA_CHAT_ID, conversation.getContactNumber());
        intent.putExtra("name", conversation.getContactName());
        intent.putExtra("iconUrl", conversation.getIconUrl());
        // Starting an activity from a context that is not an activity requires the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_single_chat;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        chatId = getIntent().getStringExtra(EXTRA_CHAT_ID);
        // Finishing here leaves conversation null, so the receiver ignores any broadcast that
        // still arrives.
        if (TextUtils.isEmpty(chatId) || MessagingApi.getFactory() == null) {
            finish();
            return;
        }
        conversation = new Conversation();
        conversation.setContactNumber(chatId);
        conversation.setContactName(getIntent().getStringExtra("name"));
        conversation.setIconUrl(getIntent().getStringExtra("iconUrl"));
        myIcon = SPUtil.getUserInfo().getIcon_url();
        showTitle();
        listView = bind(R.id.chat_msg_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short history at the bottom of the screen.
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Loads older messages only while scrolling up and only once the list cannot
                // scroll further up.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
                    loadOlder();
                }
            }
        });
        bind(R.id.chat_back).setOnClickListener(v -> finish());
        bind(R.id.chat_send).setOnClickListener(v -> sendText());
        bind(R.id.chat_pick_image).setOnClickListener(v -> pickImage());
        // A message returned by the gift dialog is added right away; null means nothing was sent.
        bind(R.id.chat_gift).setOnClickListener(v -> GiftDialogManager.showGiftDialog(this, chatId, msg -> {
            if (msg != null) {
                addOrUpdate(msg, true);
            }
        }));
        bind(R.id.chat_video_call).setOnClickListener(v ->
                OutgoingCallActivity.lunchOutgoing(this, chatId, conversation.getContactName(), conversation.getIconUrl()));
        loadLatest();
    }

    @Override
    protected void registerBroadcasts() {
        IntentFilter filter = new IntentFilter(MessagingApi.EVENT_INCOMING_MESSAGE);
        filter.addAction(MessagingApi.EVENT_MESSAGE_STATUS_CHANGED);
        filter.addAction(MessagingApi.EVENT_MESSAGE_PROGRESS_CHANGED);
        // Also listens for progress changes, which refresh a shown message but never add one.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
    }

    @Override
    protected void unregisterBroadcasts() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    private void showTitle() {
        // Falls back to the contact number when no name is known.
        String name = conversation.getContactName();
        ((TextView) bind(R.id.chat_title)).setText(TextUtils.isEmpty(name) ? chatId : name);
    }

    private boolean belongsHere(Message msg) {
        // Once the key id is known, messages match on it; before that, they match when the contact
        // is their sender or receiver.
        if (conversation.getConversationId() >= 0) {
            return msg.getConversationId() == conversation.getConversationId();
        }
        return chatId.equals(msg.getSender()) || chatId.equals(msg.getReceiver());
    }

    /** Loads the stored conversation (name, icon, key id) and its latest messages, then marks them read. */
    private void loadLatest() {
        final IMessageConvertFactory factory = MessagingApi.getFactory();
        AsyncTaskUtils.doAsync(() -> {
            // Runs in the background. With no stored conversation the result is null and nothing
            // changes, so paging stays off until an incoming message supplies a key id.
            Conversation stored = ChatStoreHelper.getInstance().getConversationById(chatId);
            if (stored == null) {
                return null;
            }
            // Fetches up to PAGE_SIZE messages of the stored conversation.
            List<Message> latest = factory.getMessagesByMessageId(stored.getConversationId(), -1, PAGE_SIZE, false, true);
            // Marking the conversation read lowers the count the conversation list shows on its
            // next reload.
            factory.conversationRead(stored.getConversationId());
            return new Object[]{stored, latest};
        }, result -> {
            // Drops the result when there is none or the activity is closing.
            if (result == null || isFinishing()) {
                return;
            }
            Conversation stored = (Conversation) result[0];
            conversation.setConversationId(stored.getConversationId());
            // A name from the intent is kept; the stored name and icon are used only when the
            // intent gave no name.
            if (TextUtils.isEmpty(conversation.getContactName())) {
                conversation.setContactName(stored.getContactName());
                conversation.setIconUrl(stored.getIconUrl());
                showTitle();
            }
            @SuppressWarnings("unchecked")
            List<Message> latest = (List<Message>) result[1];
            List<Message> shown = withoutSignals(latest);
            // Tested on the raw page before signals are removed, so a full page made only of call
            // signals still allows more paging.
            noOlder = latest.size() < PAGE_SIZE;
            // Messages that arrived while loading are kept after the stored ones.
            for (Message msg : messages) {
                // For example, a message with key id 57 that arrived during loading and is missing
                // from the stored page is kept after the stored ones; if the page already has it,
                // the stored copy is used.
                if (indexOf(shown, msg.getKeyId()) < 0) {
                    shown.add(msg);
                }
            }
            messages.clear();
            messages.addAll(shown);
            adapter.notifyDataSetChanged();
            // Jumps to the newest message.
            listView.scrollToPosition(messages.size() - 1);
        }, e -> Logger.e(TAG, "loadMessagesError:" + Log.getStackTraceString(e)));
    }

    private void loadOlder() {
        // Skips while a load is running, once the history has ended, when no message is shown to
        // anchor on, or without a conversation key id.
        if (loadingOlder || noOlder || messages.isEmpty() || conversation.getConversationId() < 0) {
            return;
        }
        loadingOlder = true;
        final int conversationKeyId = conversation.getConversationId();
        // The oldest shown message anchors the request, and the page returns the messages before
        // it.
        final int firstKeyId = messages.get(0).getKeyId();
        AsyncTaskUtils.doAsync(() -> MessagingApi.getFactory().getMessagesByMessageId(conversationKeyId, firstKeyId, PAGE_SIZE, true, false),
                older -> {
                    loadingOlder = false;
                    // Applies the same short-page rule as loadLatest.
                    noOlder = older.size() < PAGE_SIZE;
                    List<Message> shown = withoutSignals(older);
                    // Prepends the page and notifies only the inserted range, so the rows already
                    // shown are not rebound.
                    messages.addAll(0, shown);
                    adapter.notifyItemRangeInserted(0, shown.size());
                }, e -> {
                    // Clearing the flag on error lets the next upward scroll try again.
                    loadingOlder = false;
                    Logger.e(TAG, "loadOlderMessagesError:" + Log.getStackTraceString(e));
                });
    }

    private static List<Message> withoutSignals(List<Message> list) {
        // Builds a new list that callers can add to, and drops null entries as well as call
        // signals.
        List<Message> shown = new ArrayList<>();
        for (Message msg : list) {
            if (msg != null && !CallModel.isCallSignal(msg)) {
                shown.add(msg);
            }
        }
        return shown;
    }

    private static int indexOf(List<Message> list, int keyId) {
        for (int i = 0; i < list.size(); i++) {
            // Matches on key id, so a newer copy of a message finds the row of the older copy.
            if (list.get(i).getKeyId() == keyId) {
                return i;
            }
        }
        return -1;
    }

    /** Replaces the shown copy of the message, or adds a new one at the end. */
    private void addOrUpdate(Message msg, boolean addIfMissing) {
        // Takes the key id from the first message that carries one; this turns on paging and
        // key-id matching in belongsHere.
        if (conversation.getConversationId() < 0 && msg.getConversationId() >= 0) {
            conversation.setConversationId(msg.getConversationId());
        }
        int index = indexOf(messages, msg.getKeyId());
        if (index >= 0) {
            // Replacing in place keeps the row position and rebinds the row with the new copy's
            // status and content.
            messages.set(index, msg);
            adapter.notifyItemChanged(index);
        } else if (addIfMissing) {
            // A message not yet shown goes to the end, and the list scrolls to it.
            messages.add(msg);
            adapter.notifyItemInserted(messages.size() - 1);
            listView.scrollToPosition(messages.size() - 1);
        }
    }

    private void sendText() {
        EditText input = bind(R.id.chat_input);
        // Input made only of whitespace trims to empty and is not sent.
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // On a null return the input is left as typed so the user can try again.
        Message msg = conversation.sendTextMessage(text);
        if (msg == null) {
            showToast("Message not sent, please try again");
            return;
        }
        input.setText("");
        addOrUpdate(msg, true);
    }

    private void pickImage() {
        // Asks the picker for one image, and onResult uses only the first item.
        MediaPicker.pickMedia(this, true, MediaPicker.PickEnum.CHOOSE_IMAGE, 1, new ArrayList<>(), new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if (result != null && !result.isEmpty()) {
                    sendImage(ImageUtils.getMediaPathByLocalMedia(result.get(0)));
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /** Scales the picture down in the background, then sends it. */
    private void sendImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Compresses the picture off the main thread into a new photo file; if that fails, a toast
        // is shown and nothing is sent.
        AsyncTaskUtils.doAsync(() -> BitmapUtils.compressImage(path, FileUtils.getPhotoFileName()), compressed -> {
            // Width and height come from the compressed file's info object, and a missing key
            // gives 0.
            JSONObject size = BitmapUtils.getImgInfo(compressed);
            Message msg = conversation.sendImageMessage(compressed, size.optInt("w"), size.optInt("h"), null);
            if (msg == null) {
                showToast("Picture not sent, please try again");
            } else {
                addOrUpdate(msg, true);
            }
        }, e -> showToast("This picture can not be sent"));
    }

    @Override
    public void onMessageClick(View view, Message message) {
        if (message instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) message;
            // Prefers the local file, then the thumbnail, then the remote file URL; with none of
            // them the tap does nothing.
            String local = BaseFileMsgViewHolder.getLocalPath(this, image, image.getThumbPath());
            String source = local != null ? Uri.fromFile(new File(local)).toString() : image.getFileUrl();
            if (!TextUtils.isEmpty(source)) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(Constants.DATA_KEY, Uri.parse(source));
                lunchActivity(WholeImageActivity.class, bundle);
            }
        }
    }

    @Override
    public void onResendClick(Message message) {
        // Sets the status that MsgViewHolder.bind shows the sending mark for and refreshes the row
        // before the resend is requested.
        message.setStatus(15);
        addOrUpdate(message, false);
        MessagingApi.reSendMsg(message.getConversationId(), message.getKeyId(), false);
    }

    private static int kindOf(Message msg) {
        if (msg instanceof TextMessage) {
            return KIND_TEXT;
        } else if (msg instanceof ImageMessage) {
            return KIND_IMAGE;
        } else if (msg instanceof GiftMessage) {
            return KIND_GIFT;
        } else if (msg.getType() == CustomMessage.TYPE_CALL_LOG) {
            return KIND_CALL;
        }
        return KIND_TIPS;
    }

    /** View type = kind * 2 + 1 for own messages, so sent and received rows are never mixed up. */
    private class MessageAdapter extends RecyclerView.Adapter<MsgViewHolder> {
        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            Message msg = messages.get(position);
            // For example, an own text is 0*2+1 = 1, and a received call log is 4*2 = 8.
            return kindOf(msg) * 2 + (msg.isSender() ? 1 : 0);
        }

        @NonNull
        @Override
        public MsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = SingleChatImActivity.this;
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.chat_msg_row, parent, false);
            // Odd view types are own messages.
            boolean sender = viewType % 2 == 1;
            LinearLayout line = row.findViewById(R.id.msg_row);
            if (sender) {
                // Own messages are mirrored: avatar on the right, sending state left of the bubble.
                for (int i = line.getChildCount() - 2; i >= 0; i--) {
                    View child = line.getChildAt(i);
                    line.removeViewAt(i);
                    line.addView(child);
                }
                line.setGravity(Gravity.END);
                ((LinearLayout) row.findViewById(R.id.msg_column)).setGravity(Gravity.END);
            }
            MsgViewHolder holder;
            // viewType / 2 recovers the kind, and any unknown kind is shown as a tip.
            switch (viewType / 2) {
                case KIND_TEXT:
                    holder = new TextMsgViewHolder(context, inflater, R.layout.chat_msg_text, row, sender, SingleChatImActivity.this, messages);
                    ((TextMsgViewHolder) holder).setTextMaxWidth(sender);
                    break;
                case KIND_IMAGE:
                    holder = new ImageMsgViewHolder(context, inflater, R.layout.chat_msg_image, row, SingleChatImActivity.this, messages);
                    break;
                case KIND_GIFT:
                    holder = new GiftMsgViewHolder(context, inflater, R.layout.chat_msg_gift, row, SingleChatImActivity.this, true, messages);
                    break;
                case KIND_CALL:
                    holder = new VideoMsgViewHolder(context, inflater, R.layout.chat_msg_video, row, SingleChatImActivity.this, messages);
                    break;
                default:
                    holder = new TipsMsgViewHolder(context, inflater, R.layout.chat_msg_tips, row, SingleChatImActivity.this, messages);
            }
            // Rows whose holder hides the avatar are centred instead of aligned to one side.
            if (holder.header.getVisibility() != View.VISIBLE) {
                line.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            holder.msgContainerLayout.setIsSender(sender);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MsgViewHolder holder, int position) {
            Message msg = messages.get(position);
            // Own rows get the user's avatar, and the others get the contact's icon.
            holder.bind(msg, position, msg.isSender() ? myIcon : conversation.getIconUrl());
            if (holder instanceof TextMsgViewHolder) {
                TextMsgViewHolder text = (TextMsgViewHolder) holder;
                // The cast relies on kindOf giving the text holder only to a TextMessage.
                text.content.setText(text.getClickableHtml(toSpanned(((TextMessage) msg).getText())));
            } else if (holder instanceof ImageMsgViewHolder) {
                ImageMsgViewHolder image = (ImageMsgViewHolder) holder;
                ImageMessage imageMsg = (ImageMessage) msg;
                image.showPicture(image.imageView, BaseFileMsgViewHolder.getLocalPath(SingleChatImActivity.this, imageMsg, imageMsg.getThumbPath()));
            } else if (holder instanceof GiftMsgViewHolder) {
                GiftMsgViewHolder gift = (GiftMsgViewHolder) holder;
                gift.content.setText(msg.isSender() ? "You sent a gift" : "You received a gift");
                // Glide loads the gift's content as the image source.
                Glide.with(SingleChatImActivity.this).load(((GiftMessage) msg).getContent()).into(gift.giftImg);
            } else if (holder instanceof VideoMsgViewHolder) {
                ((TextView) holder.itemView.findViewById(R.id.video_text)).setText(ChatListFragment.describe(msg));
            } else if (holder instanceof TipsMsgViewHolder) {
                ((TipsMsgViewHolder) holder).content.setText(ChatListFragment.describe(msg));
            }
        }
    }

    /** Text with its links made clickable; texts from the service may carry HTML links. */
    private static Spanned toSpanned(String text) {
        if (text == null) {
            return new SpannableString("");
        }
        // Texts containing href= are read as HTML; plain texts get web, phone and email links
        // detected instead.
        if (text.contains("href=")) {
            return Html.fromHtml(text);
        }
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES);
        return spannable;
    }
}
