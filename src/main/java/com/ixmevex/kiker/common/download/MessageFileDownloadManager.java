/*
 * Streams message attachments over HTTP into files on a two-thread pool and reports progress,
 * completion or failure to a listener given per download. A set of target paths in progress is
 * shared across threads, so a second request for the same target is dropped until the first one
 * ends either way. Bytes go to a .part file beside the target, and that file takes the target's
 * name only after the whole body has been written.
 */
package com.ixmevex.kiker.common.download;

import com.dalromex.api.FileMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the files of received messages (FileMessage.getFileUrl) in the background. The
 * listener is called on the download thread; a file arrives under a temporary name and is renamed
 * when complete.
 */
public class MessageFileDownloadManager {
    private static final MessageFileDownloadManager instance = new MessageFileDownloadManager();

    private final OkHttpClient http = new OkHttpClient();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Absolute target paths being downloaded. Paths are added on the caller's thread and removed
     * on a worker thread.
     */
    private final Set<String> running = Collections.synchronizedSet(new HashSet<>());

    public static MessageFileDownloadManager getInstance() {
        return instance;
    }

    /** Ignored while the same target is already being downloaded. */
    public void download(FileMessage fileMessage, File target, FileMessageDownloadListener listener) {
        String url = fileMessage.getFileUrl();
        // A missing URL calls failed at once on the calling thread, not on a worker.
        if (url == null || url.isEmpty()) {
            listener.failed();
            return;
        }
        // add returns false for a path that is already present, so a duplicate request gets no
        // callback at all.
        if (!running.add(target.getAbsolutePath())) {
            return;
        }
        executor.execute(() -> {
            File part = new File(target.getPath() + ".part");
            try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // OkHttp reports -1 when the length is unknown, so totalSize can be -1.
                long total = response.body().contentLength();
                long done = 0;
                target.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    // update runs once per chunk read with isFinished false. Completion is
                    // reported only through finish.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        listener.update(done, total, false);
                    }
                }
                if (!part.renameTo(target)) {
                    throw new IOException("cannot rename " + part);
                }
                listener.finish();
            } catch (Exception e) {
                part.delete();
                listener.failed();
            } finally {
                // Released in finally so that the same target can be requested again after success
                // or failure.
                running.remove(target.getAbsolutePath());
            }
        });
    }

    public abstract static class FileMessageDownloadListener {
        protected final FileMessage fileMessage;

        public FileMessageDownloadListener(FileMessage fileMessage) {
            this.fileMessage = fileMessage;
        }

        public abstract void update(long bytesWritten, long totalSize, boolean isFinished);

        public abstract void finish();

        public abstract void failed();
    }
}
