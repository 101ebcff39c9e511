/*
 * Static wrappers that send messages to Android's Log at debug, info, warning and error level
 * under the given tag; error also logs the throwable.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

public final class DebugLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
