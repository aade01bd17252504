package com.ixmevex.kiker.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.ixmevex.kiker.utils.FileUtils;
import com.ixmevex.kiker.utils.Logger;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lets the user pick pictures with the system's document picker and hands them back as
 * PictureSelector LocalMedia items. Each picked file is copied into cache/picked, so the item's
 * path is the content URI and its real path (and androidQToPath) a readable local file.
 * The result comes back on the main thread through OnResultCallbackListener: onResult with the
 * list, onCancel when nothing (readable) was picked.
 */
public class MediaPicker {
    private static final String TAG = "MediaPicker";
    private static final AtomicInteger SEQ = new AtomicInteger();

    public enum PickEnum {
        CHOOSE_IMAGE("image/*");

        final String mimeType;

        PickEnum(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    /**
     * Picks up to maxNum items in all. The items already selected are kept and the new ones are
     * added after them, so the list handed back is the whole new selection.
     */
    public static void pickMedia(ComponentActivity activity, PickEnum type, int maxNum,
                                 List<LocalMedia> selected, OnResultCallbackListener<LocalMedia> listener) {
        pickMedia(activity, false, type, maxNum, selected, listener);
    }

    /**
     * @param single pick one item only; the result then holds just that item
     */
    public static void pickMedia(ComponentActivity activity, boolean single, PickEnum type, int maxNum,
                                 List<LocalMedia> selected, OnResultCallbackListener<LocalMedia> listener) {
        List<LocalMedia> result = new ArrayList<>();
        if (!single && selected != null) {
            result.addAll(selected);
        }
        int room = single ? 1 : maxNum - result.size();
        if (room <= 0) {
            listener.onResult(result);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type.mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, room > 1);

        @SuppressWarnings("unchecked")
        ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register("media_picker_" + SEQ.incrementAndGet(),
                new ActivityResultContracts.StartActivityForResult(), (ActivityResult r) -> {
                    launcher[0].unregister();
                    List<Uri> uris = pickedUris(r);
                    int added = 0;
                    for (int i = 0; i < uris.size() && added < room; i++) {
                        LocalMedia media = toLocalMedia(activity, uris.get(i));
                        if (media != null) {
                            result.add(media);
                            added++;
                        }
                    }
                    if (added == 0) {
                        listener.onCancel();
                    } else {
                        listener.onResult(result);
                    }
                });
        try {
            launcher[0].launch(intent);
        } catch (ActivityNotFoundException e) {
            launcher[0].unregister();
            Logger.e(TAG, "no picker app: " + e);
            listener.onCancel();
        }
    }

    private static List<Uri> pickedUris(ActivityResult r) {
        List<Uri> uris = new ArrayList<>();
        Intent data = r.getData();
        if (r.getResultCode() != Activity.RESULT_OK || data == null) {
            return uris;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /** Copies the picked content into cache/picked; null when it cannot be read. */
    private static LocalMedia toLocalMedia(Context context, Uri uri) {
        File dir = new File(context.getCacheDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, FileUtils.getPhotoFileName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            FileUtils.copy(in, out);
        } catch (IOException | SecurityException e) {
            Logger.e(TAG, "cannot read " + uri + ": " + e);
            file.delete();
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        String mimeType = context.getContentResolver().getType(uri);

        LocalMedia media = new LocalMedia();
        media.setPath(uri.toString());
        media.setRealPath(file.getAbsolutePath());
        media.setAndroidQToPath(file.getAbsolutePath());
        media.setFileName(file.getName());
        media.setMimeType(TextUtils.isEmpty(mimeType) ? "image/jpeg" : mimeType);
        media.setSize(file.length());
        media.setWidth(Math.max(0, bounds.outWidth));
        media.setHeight(Math.max(0, bounds.outHeight));
        return media;
    }
}
