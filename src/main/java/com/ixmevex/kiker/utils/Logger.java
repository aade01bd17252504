/*
 * Sends every log call to logcat. Once init has set logFile, it also appends a timestamped line to
 * logs/app.log, in the app's external files dir or, when that is unavailable, the internal files
 * dir. All file access happens inside the synchronized write, which also protects the shared
 * SimpleDateFormat. getLogFile exposes the file to callers. Before init, messages go to logcat
 * only.
 */
package com.ixmevex.kiker.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logcat logging that is also appended to a log file once init() has run (the file is sent with
 * feedback). The file is files/logs/app.log; past MAX_SIZE it is moved to app.log.1 and restarted.
 */
public class Logger {
    /**
     * 2 MiB. The size check runs before each append, so the file can pass this limit by one line.
     * At most app.log and app.log.1 exist.
     */
    private static final long MAX_SIZE = 2L * 1024 * 1024;
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private static File logFile;

    public static synchronized void init(Context context) {
        File dir = context.getExternalFilesDir("logs");
        // getExternalFilesDir returns null when shared storage is unavailable, hence the internal
        // fallback.
        if (dir == null) {
            dir = new File(context.getFilesDir(), "logs");
        }
        dir.mkdirs();
        logFile = new File(dir, "app.log");
    }

    /** The current log file, or null before init. */
    public static synchronized File getLogFile() {
        return logFile;
    }

    public static void v(String tag, String msg) {
        // String.valueOf keeps a null message from reaching Log as null. The file line shows
        // "null" through string concatenation.
        Log.v(tag, String.valueOf(msg));
        write("V", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write("E", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (logFile == null) {
            return;
        }
        if (logFile.length() > MAX_SIZE) {
            File old = new File(logFile.getPath() + ".1");
            // The old backup is deleted first so renameTo does not meet an existing target. The
            // next append then starts a fresh app.log.
            old.delete();
            logFile.renameTo(old);
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            out.write(FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // A failed append is only reported to logcat, so logging never throws to its caller.
            Log.w("Logger", "cannot write the log file: " + e);
        }
    }
}
