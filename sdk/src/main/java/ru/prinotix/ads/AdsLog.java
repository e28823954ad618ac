/*
 * Every public method funnels into log, which checks isLoggable, appends the stack trace when a
 * throwable is given and writes under one tag. logEnabled and lowestLevel are plain static fields,
 * read again on every call.
 */
package ru.prinotix.ads;

import android.util.Log;

/**
 * The SDK's logcat output. Nothing is written unless logging is enabled, and then only at or above
 * lowestLevel (android.util.Log priorities, 2 VERBOSE to 6 ERROR).
 */
public class AdsLog {

    private static final String TAG = "PrinoTixAds";

    /** Logcat truncates longer messages. */
    private static final int CHUNK_LENGTH = 4000;

    public static boolean logEnabled = false;
    /**
     * With the default of INFO, VERBOSE and DEBUG lines are dropped even while logging is enabled.
     */
    public static int lowestLevel = Log.INFO;

    private static boolean isLoggable(int level) {
        return logEnabled && level >= lowestLevel;
    }

    private static void log(int level, String message, Throwable throwable) {
        if (isLoggable(level)) {
            if (throwable != null) {
                message = message + '\n' + Log.getStackTraceString(throwable);
            }
            Log.println(level, TAG, message);
        }
    }

    public static void v(String message) {
        log(Log.VERBOSE, message, null);
    }

    public static void d(String message) {
        log(Log.DEBUG, message, null);
    }

    public static void i(String message) {
        log(Log.INFO, message, null);
    }

    public static void w(String message) {
        log(Log.WARN, message, null);
    }

    public static void w(String message, Throwable throwable) {
        log(Log.WARN, message, throwable);
    }

    public static void e(String message) {
        log(Log.ERROR, message, null);
    }

    public static void e(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    /**
     * Writes the text at VERBOSE in pieces short enough for logcat.
     */
    public static void logLongText(String text) {
        // Checked before splitting, so a disabled log costs no substring work.
        if (text == null || !isLoggable(Log.VERBOSE)) {
            return;
        }
        // For example, 9000 characters are written as pieces of 4000, 4000 and 1000.
        for (int start = 0; start < text.length(); start += CHUNK_LENGTH) {
            v(text.substring(start, Math.min(text.length(), start + CHUNK_LENGTH)));
        }
    }
}
