/*
 * Static pass-throughs that send a tag, a message and an optional throwable to android.util.Log at
 * debug or error level.
 */
package com.obrinex.utils;

import android.util.Log;

/**
 * Writes the library's messages to Android's log.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
