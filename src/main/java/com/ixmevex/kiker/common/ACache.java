package com.ixmevex.kiker.common;

import android.content.Context;

import com.ixmevex.kiker.App;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Small string cache kept as files in cache/ACache, one file per key, each with an optional time
 * to live. A file holds the expiry time (epoch ms, -1 for none) on its first line, then the value.
 * Values are written to a temporary file first and moved into place, so readers on other threads
 * never see half a value.
 */
public class ACache {
    private static final Map<String, ACache> INSTANCES = new HashMap<>();
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        Context app = context != null ? context.getApplicationContext() : App.getInstance();
        File dir = new File(app.getCacheDir(), "ACache");
        synchronized (INSTANCES) {
            ACache cache = INSTANCES.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                INSTANCES.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    /** Keeps the value with no expiry; a null value removes the key. */
    public void put(String key, String value) {
        put(key, value, -1);
    }

    /** Keeps the array's JSON text with no expiry; read it back with getAsString. */
    public void put(String key, JSONArray value) {
        put(key, value == null ? null : value.toString(), -1);
    }

    /**
     * @param saveTimeSeconds how long the value stays readable, in seconds; negative for ever
     */
    public void put(String key, String value, int saveTimeSeconds) {
        File file = fileOf(key);
        if (value == null) {
            file.delete();
            return;
        }
        long expiry = saveTimeSeconds < 0 ? -1 : System.currentTimeMillis() + saveTimeSeconds * 1000L;
        dir.mkdirs();
        File tmp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write((expiry + "\n" + value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    /** The value, or null when it is missing or has expired (an expired entry is removed). */
    public String getAsString(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            String content = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            int newline = content.indexOf('\n');
            long expiry = Long.parseLong(content.substring(0, newline));
            if (expiry != -1 && System.currentTimeMillis() > expiry) {
                file.delete();
                return null;
            }
            return content.substring(newline + 1);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private File fileOf(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
