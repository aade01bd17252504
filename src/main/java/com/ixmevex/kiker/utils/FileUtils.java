package com.ixmevex.kiker.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * File names for new media files, directory creation and copying.
 */
public class FileUtils {
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** A new unique photo file name, e.g. IMG_20240131_142501_3.jpg (no directory). */
    public static String getPhotoFileName() {
        return uniqueName("IMG_", ".jpg");
    }

    /** A new unique voice file name, e.g. VOICE_20240131_142501_4.amr (no directory). */
    public static String getVoiceFileName() {
        return uniqueName("VOICE_", ".amr");
    }

    private static String uniqueName(String prefix, String suffix) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefix + time + "_" + SEQ.incrementAndGet() + suffix;
    }

    /** Creates the directory and its parents; true when it exists afterwards. */
    public static boolean createFileDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void copy(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
