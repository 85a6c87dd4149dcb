package com.drariro.ds01.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, when asked and a log folder is set, to a log file of its own.
 */
public class LogUtil {
    private static final String TAG = "DS01";
    private static String logFilePath = "";
    private static File logFile;

    public static void setLogFilePath(String path) {
        logFilePath = path;
    }

    /**
     * Later lines go to a new file named after the time it was started.
     */
    public static void startNewLog() {
        logFile = TextUtils.isEmpty(logFilePath) ? null
                : new File(logFilePath, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log");
    }

    public static void e(String msg, boolean toFile) {
        Log.e(TAG, msg);
        if (toFile && logFile != null) {
            logFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(new Date() + " " + msg + "\n");
            } catch (Exception e) {
                Log.e(TAG, "log file: " + e.getMessage());
            }
        }
    }
}
