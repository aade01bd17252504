package io.rong.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

/**
 * Stand-in for the RongCloud IM SDK (not served here): a picture. The image itself is uploaded
 * by RongIMClient.sendMediaMessage (getMediaUrl); a small JPEG thumbnail travels inline (base64
 * "content") and is written to a local file on receipt, so getThumUri() is file://. A received
 * image has no local path until the app downloads it.
 */
@MessageTag("RC:ImgMsg")
public class ImageMessage extends MessageContent {
    private static final int THUMB_SIZE = 240;

    private Uri thumUri;
    private Uri localUri;
    private Uri mediaUrl;
    private String name;

    private ImageMessage() {
    }

    public ImageMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String url = json.optString("imageUri");
            mediaUrl = url.isEmpty() ? null : Uri.parse(url);
            // a name of its own, so that images of different senders never share a file
            name = UUID.randomUUID().toString().substring(0, 8) + "_" + json.optString("name", "image.jpg");
            thumUri = RongIMClient.saveMediaFile("thumb", ".jpg", json.optString("content"));
            setUserInfo(parseJsonToUserInfo(json.optJSONObject("user")));
        } catch (JSONException e) {
            name = null;
        }
    }

    public static ImageMessage obtain(Uri thumb, Uri local) {
        ImageMessage message = new ImageMessage();
        message.thumUri = thumb;
        message.localUri = local;
        message.name = local == null ? null : local.getLastPathSegment();
        return message;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public Uri getLocalPath() {
        return localUri;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(Uri mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getName() {
        return name;
    }

    @Override
    public byte[] encode() {
        try {
            JSONObject json = new JSONObject().put("content", thumbnail()).put("name", name)
                    .put("imageUri", mediaUrl == null ? null : mediaUrl.toString()).put("user", getJSONUserInfo());
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    /** The thumbnail file as base64, or one scaled down from the image when there is none. */
    private String thumbnail() {
        String thumb = RongIMClient.readMediaFile(thumUri);
        if (!thumb.isEmpty() || localUri == null) {
            return thumb;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localUri.getPath(), options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMB_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(localUri.getPath(), options);
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
