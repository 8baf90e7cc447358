/*
 * Sends SDK log messages to Android's log at debug, info and error level, all under one tag.
 */
package com.tellalin.sdk.debugging;

import android.util.Log;

/**
 * The SDK's log, under the tag "Tellalin".
 */
public final class Logger {

    private static final String TAG = "Tellalin";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void printStackTrace(Throwable t) {
        // String.valueOf turns a null message into the text "null", so a throwable without a
        // message still logs.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void printStackTrace(String message, Throwable t) {
        Log.e(TAG, String.valueOf(message), t);
    }
}
