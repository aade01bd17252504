package com.ixmevex.kiker.page.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalromex.api.Message;
import com.ixmevex.kiker.R;
import com.ixmevex.kiker.utils.ImageUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the chat: the row layout (R.layout.chat_msg_row: date line, avatar, bubble, time and
 * sending state) with the content layout given to the constructor inflated into the bubble.
 * Subclasses look their content views up right after super(); rows whose subclass hides the avatar
 * (tips, gifts) are shown without avatar, time and state.
 */
public class MsgViewHolder extends RecyclerView.ViewHolder {
    /** Taps on a message and on the resend mark of a failed one. */
    public interface OnMessageItemClickListener {
        void onMessageClick(View view, Message message);

        void onResendClick(Message message);
    }

    private static final long DATE_LINE_GAP_MS = 5 * 60 * 1000;
    private final Context context;
    protected final LayoutInflater inflater;
    protected final OnMessageItemClickListener messageItemClickListener;
    protected final ArrayList<Message> messages;
    public View dateLine, deleteBox, header, msgStatus, resend, statusIcon;
    public TextView time;
    public MsgContainerLayout msgContainerLayout;
    private Message message;
    private Boolean decorated;

    public MsgViewHolder(Context context, LayoutInflater inflater, int contentLayoutId, View view,
                         OnMessageItemClickListener listener, ArrayList<Message> messages) {
        super(view);
        this.context = context;
        this.inflater = inflater;
        this.messageItemClickListener = listener;
        this.messages = messages;
        msgContainerLayout = view.findViewById(R.id.msg_container_layout);
        inflater.inflate(contentLayoutId, msgContainerLayout, true);
        dateLine = view.findViewById(R.id.msg_date_line);
        header = view.findViewById(R.id.msg_header);
        time = view.findViewById(R.id.msg_time);
        msgStatus = view.findViewById(R.id.msg_sending);
        resend = view.findViewById(R.id.msg_resend);
        statusIcon = view.findViewById(R.id.msg_read);
        deleteBox = view.findViewById(R.id.msg_delete_box);
        resend.setOnClickListener(v -> {
            if (messageItemClickListener != null && message != null) {
                messageItemClickListener.onResendClick(message);
            }
        });
        msgContainerLayout.setOnClickListener(v -> {
            if (messageItemClickListener != null && message != null) {
                messageItemClickListener.onMessageClick(v, message);
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public Message getMessage() {
        return message;
    }

    public TextView getTextView(int id) {
        return itemView.findViewById(id);
    }

    public ImageView getImageView(int id) {
        return itemView.findViewById(id);
    }

    /**
     * Shows what every row has: the avatar, the time, a date line when this message comes more
     * than five minutes after the one before it, and the sending state of own messages.
     */
    public void bind(Message msg, int position, String avatarUrl) {
        message = msg;
        if (decorated == null) {
            decorated = header.getVisibility() == View.VISIBLE;
        }
        if (!decorated) {
            return;
        }
        deleteBox.setVisibility(View.GONE);
        ImageUtils.loadCircleImage(context, (ImageView) header, avatarUrl, R.mipmap.default_head);
        long when = parseTime(msg.getGlobalMsgTime());
        time.setText(when > 0 ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(when)) : "");
        long before = position > 0 && position <= messages.size() ? parseTime(messages.get(position - 1).getGlobalMsgTime()) : 0;
        if (when > 0 && when - before > DATE_LINE_GAP_MS) {
            dateLine.setVisibility(View.VISIBLE);
            ((TextView) dateLine).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(when)));
        } else {
            dateLine.setVisibility(View.GONE);
        }
        int status = msg.isSender() ? msg.getStatus() : 0;
        msgStatus.setVisibility(status == 15 ? View.VISIBLE : View.GONE);
        resend.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
        statusIcon.setVisibility(status == 12 ? View.VISIBLE : View.GONE);
    }

    /** Message times are stored as "yyyy-MM-dd HH:mm:ss" local time; 0 when absent or unreadable. */
    static long parseTime(String time) {
        if (time == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
