package io.rong.imlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Stand-in for the RongCloud IM SDK (not served here): a client of the IM relay in the app's
 * backend stand-in (backend.ImRelay), over HTTP. connect() trades the IM token for a session,
 * then a background thread long-polls for messages; sends are posted in order on a worker
 * thread. Every callback and listener runs on the main thread. setServerInfo sets the relay's
 * base URL. Only one-to-one (PRIVATE) messages are relayed.
 */
public class RongIMClient {
    private static final String TAG = "RongIMClient";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    // relay result codes (as ImRelay answers them)
    private static final int CODE_OK = 0;
    private static final int CODE_SESSION_INVALID = 30001;
    private static final int CODE_TOKEN_INCORRECT = 31004;
    private static final int CODE_USER_BLOCKED = 31009;
    private static final int CODE_KICKED = 31010;

    private static final RongIMClient instance = new RongIMClient();
    private static final Map<String, Class<? extends MessageContent>> types = new ConcurrentHashMap<>();
    private static Context context;
    private static volatile String server;
    private static volatile ConnectionStatusListener statusListener;
    private static volatile OnReceiveMessageWrapperListener receiveListener;

    static {
        types.put("RC:TxtMsg", TextMessage.class);
        types.put("RC:ImgMsg", ImageMessage.class);
        types.put("RC:VcMsg", VoiceMessage.class);
    }

    private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
    /** Connects and sends, in call order. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RongIMWorker");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Bumped by every connect and logout; a poll thread of an older one stops silently. */
    private final AtomicInteger generation = new AtomicInteger();
    private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.UNCONNECTED;
    private volatile String token;
    private volatile String session;
    private volatile String userId;

    /**
     * The appKey is ignored in this stub, unlike the SDK, which uses it to identify the app to the
     * RongCloud servers; only the context is kept, and saveMediaFile uses it for its cache folder.
     */
    public static void init(Context ctx, String appKey) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** Sets the relay base URL, e.g. "http://127.0.0.1:8080"; the file server is the same relay. */
    public static void setServerInfo(String naviServer, String fileServer) {
        server = naviServer == null ? null : naviServer.replaceAll("/+$", "");
    }

    public static void registerMessageType(Class<? extends MessageContent> type) throws AnnotationNotFoundException {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new AnnotationNotFoundException(type.getName() + " has no @MessageTag");
        }
        types.put(tag.value(), type);
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        receiveListener = listener;
    }

    public static RongIMClient connect(String token, ConnectCallback callback) {
        instance.startConnect(token, callback);
        return instance;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /** Ends the session; nothing more is received until the next connect. */
    public void logout() {
        generation.incrementAndGet();
        String sid = session;
        session = null;
        token = null;
        setStatus(ConnectionStatusListener.ConnectionStatus.SIGN_OUT);
        if (sid != null) {
            worker.execute(() -> {
                try {
                    post("/im/logout", new JSONObject().put("session", sid));
                } catch (Exception e) {
                    Log.i(TAG, "logout: " + e);
                }
            });
        }
    }

    /**
     * pushContent and pushData are ignored in this stub, unlike the SDK, which uses them for the
     * push notification shown to an offline receiver; send also posts only the targetId, without
     * the message's conversation type.
     */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        main.post(() -> callback.onAttached(message));
        worker.execute(() -> send(message, callback));
    }

    /** Uploads the image of an ImageMessage first (progress in percent), then sends it. */
    public void sendMediaMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMediaMessageCallback callback) {
        // As in sendMessage, pushContent and pushData are ignored in this stub.
        main.post(() -> callback.onAttached(message));
        worker.execute(() -> {
            MessageContent content = message.getContent();
            if (content instanceof ImageMessage && ((ImageMessage) content).getMediaUrl() == null) {
                ImageMessage image = (ImageMessage) content;
                try {
                    image.setMediaUrl(Uri.parse(upload(message, new File(image.getLocalPath().getPath()), callback)));
                } catch (Exception e) {
                    Log.i(TAG, "upload failed: " + e);
                    main.post(() -> callback.onError(message, ErrorCode.RC_FILE_UPLOAD_FAILED));
                    return;
                }
            }
            send(message, callback);
        });
    }

    /** The blacklist lives in the app's backend, which the app has already updated. */
    public void removeFromBlacklist(String userId, OperationCallback callback) {
        // Success is posted without any server call and userId is ignored, unlike the SDK, which
        // removes the user from its blacklist on the RongCloud server and can report an error.
        main.post(callback::onSuccess);
    }

    // ---- inline media of received messages

    /** Writes base64 data to a new file under the cache; returns its file:// Uri. */
    public static Uri saveMediaFile(String prefix, String suffix, String base64) {
        File dir = new File(context.getCacheDir(), "rong");
        dir.mkdirs();
        File file = new File(dir, prefix + "_" + UUID.randomUUID() + suffix);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64 == null ? "" : base64, Base64.NO_WRAP));
        } catch (Exception e) {
            Log.i(TAG, "saveMediaFile: " + e);
        }
        return Uri.fromFile(file);
    }

    /** The file as base64, "" if it cannot be read. */
    public static String readMediaFile(Uri uri) {
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(uri.getPath()).toPath()), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    // ---- connection

    private void startConnect(String token, ConnectCallback callback) {
        int gen = generation.incrementAndGet();
        this.token = token;
        session = null;
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        worker.execute(() -> doConnect(gen, token, callback));
    }

    private void doConnect(int gen, String token, ConnectCallback callback) {
        int code;
        JSONObject res = null;
        try {
            res = post("/im/connect", new JSONObject().put("token", token == null ? "" : token));
            code = res.optInt("code", -1);
        } catch (Exception e) {
            Log.i(TAG, "connect failed: " + e);
            code = -1;
        }
        if (gen != generation.get()) {
            return;
        }
        if (code == CODE_OK) {
            String sid = res.optString("session");
            session = sid;
            userId = res.optString("userId");
            setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            if (callback != null) {
                String uid = userId;
                main.post(() -> {
                    callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
                    callback.onSuccess(uid);
                });
            }
            Thread poller = new Thread(() -> poll(gen, sid), "RongIMPoll");
            poller.setDaemon(true);
            poller.start();
            return;
        }
        ConnectionErrorCode error = code == CODE_TOKEN_INCORRECT ? ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT
                : code == CODE_USER_BLOCKED ? ConnectionErrorCode.RC_CONN_USER_BLOCKED : ConnectionErrorCode.RC_NET_UNAVAILABLE;
        setStatus(statusOf(code));
        if (callback != null) {
            main.post(() -> callback.onError(error));
        }
    }

    private static ConnectionStatusListener.ConnectionStatus statusOf(int code) {
        switch (code) {
            case CODE_TOKEN_INCORRECT:
                return ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT;
            case CODE_USER_BLOCKED:
                return ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED;
            case CODE_KICKED:
                return ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT;
            default:
                return ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE;
        }
    }

    /** Long-polls the relay; "ack" tells it which messages arrived, so it can drop them. */
    private void poll(int gen, String sid) {
        long ack = 0;
        while (gen == generation.get()) {
            JSONObject res;
            try {
                HttpUrl url = HttpUrl.get(server + "/im/poll").newBuilder()
                        .addQueryParameter("session", sid).addQueryParameter("ack", String.valueOf(ack)).build();
                res = call(new Request.Builder().url(url).build());
            } catch (Exception e) {
                if (gen != generation.get()) {
                    return;
                }
                setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    return;
                }
                continue;
            }
            if (gen != generation.get()) {
                return;
            }
            int code = res.optInt("code", -1);
            if (code == CODE_SESSION_INVALID) {
                // the relay lost the session (e.g. restarted): connect again with the same token
                startConnect(token, null);
                return;
            } else if (code != CODE_OK) {
                session = null;
                setStatus(statusOf(code));
                return;
            }
            setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            JSONArray list = res.optJSONArray("messages");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                ack = Math.max(ack, item.optLong("seq"));
                Message message = toMessage(item);
                OnReceiveMessageWrapperListener listener = receiveListener;
                if (message != null && listener != null) {
                    int left = list.length() - 1 - i;
                    // hasPackage and offline are always passed as false in this stub, unlike the
                    // SDK, which flags messages fetched from its offline store.
                    main.post(() -> listener.onReceived(message, left, false, false));
                }
            }
        }
    }

    private static Message toMessage(JSONObject item) {
        Class<? extends MessageContent> type = types.get(item.optString("objectName"));
        if (type == null) {
            return null;
        }
        try {
            MessageContent content = type.getConstructor(byte[].class).newInstance((Object) item.optString("content").getBytes(StandardCharsets.UTF_8));
            Message message = Message.obtain(item.optString("targetId"), Conversation.ConversationType.PRIVATE, content);
            message.setUId(item.optString("uid"));
            message.setSenderUserId(item.optString("senderUserId"));
            message.setSentTime(item.optLong("sentTime"));
            return message;
        } catch (Exception e) {
            Log.i(TAG, "cannot decode " + item + ": " + e);
            return null;
        }
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        ConnectionStatusListener listener = statusListener;
        if (listener != null) {
            main.post(() -> listener.onChanged(newStatus));
        }
    }

    // ---- sending

    private void send(Message message, IRongCallback.ISendMessageCallback callback) {
        ErrorCode error;
        String sid = session;
        if (sid == null || status != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            error = ErrorCode.RC_NET_UNAVAILABLE;
        } else {
            try {
                MessageTag tag = message.getContent().getClass().getAnnotation(MessageTag.class);
                JSONObject res = post("/im/send", new JSONObject().put("session", sid).put("targetId", message.getTargetId())
                        .put("objectName", tag.value()).put("content", new String(message.getContent().encode(), StandardCharsets.UTF_8)));
                int code = res.optInt("code", -1);
                if (code == CODE_OK) {
                    message.setUId(res.optString("uid"));
                    message.setSentTime(res.optLong("sentTime"));
                    message.setSenderUserId(userId);
                    main.post(() -> callback.onSuccess(message));
                    return;
                }
                error = ErrorCode.valueOf(code);
            } catch (Exception e) {
                Log.i(TAG, "send failed: " + e);
                error = ErrorCode.RC_NET_UNAVAILABLE;
            }
        }
        ErrorCode result = error;
        main.post(() -> callback.onError(message, result));
    }

    /** Streams the file to the relay, reporting percent; returns the file's URL. */
    private String upload(Message message, File file, IRongCallback.ISendMediaMessageCallback callback) throws IOException, JSONException {
        long total = file.length();
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
            }

            @Override
            public long contentLength() {
                return total;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                byte[] buf = new byte[16 * 1024];
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        sink.write(buf, 0, n);
                        done += n;
                        int percent = (int) (done * 100 / Math.max(1, total));
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            main.post(() -> callback.onProgress(message, percent));
                        }
                    }
                }
            }
        };
        HttpUrl url = HttpUrl.get(server + "/im/media").newBuilder().addQueryParameter("session", session).build();
        JSONObject res = call(new Request.Builder().url(url).post(body).build());
        if (res.optInt("code", -1) != CODE_OK) {
            throw new IOException("upload refused: " + res);
        }
        return res.getString("url");
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        return call(new Request.Builder().url(server + path).post(RequestBody.create(JSON, body.toString())).build());
    }

    private JSONObject call(Request request) throws IOException, JSONException {
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    // ---- listener and result types

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            NETWORK_UNAVAILABLE("Network is unavailable."),
            CONNECTED("Connect Success."),
            CONNECTING("Connecting"),
            UNCONNECTED("Unconnected"),
            KICKED_OFFLINE_BY_OTHER_CLIENT("Login on the other device, and be kicked offline."),
            TOKEN_INCORRECT("Token incorrect."),
            CONN_USER_BLOCKED("User blocked by admin"),
            SIGN_OUT("user sign out"),
            TIMEOUT("Time out.");

            private final String message;

            ConnectionStatus(String message) {
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    public abstract static class OnReceiveMessageWrapperListener {
        /** left: messages still to come in this batch; offline: read from the offline store. */
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        public abstract void onDatabaseOpened(DatabaseOpenStatus status);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public enum ConnectionErrorCode {
        RC_NET_UNAVAILABLE, RC_CONN_TOKEN_INCORRECT, RC_CONN_USER_BLOCKED
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS
    }

    public enum ErrorCode {
        UNKNOWN(-1, "unknown error"),
        REJECTED_BY_BLACKLIST(405, "rejected by the receiver's blacklist"),
        RC_NET_CHANNEL_INVALID(30001, "session invalid"),
        RC_NET_UNAVAILABLE(30002, "network unavailable"),
        RC_CONN_USER_BLOCKED(31009, "user blocked"),
        PARAMETER_ERROR(33003, "parameter error"),
        RC_FILE_UPLOAD_FAILED(34011, "file upload failed");

        private final int code;
        private final String message;

        ErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Codes outside this short list become UNKNOWN in this stub, while the SDK's ErrorCode
         * names many more codes.
         */
        public static ErrorCode valueOf(int code) {
            for (ErrorCode e : values()) {
                if (e.code == code) {
                    return e;
                }
            }
            return UNKNOWN;
        }
    }
}
