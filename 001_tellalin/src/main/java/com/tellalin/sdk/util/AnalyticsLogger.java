/*
 * Adds an "[analytics]" prefix to each analytics message and passes it to Logger.i.
 */
package com.tellalin.sdk.util;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;

/**
 * Writes analytics messages to the SDK's log.
 */
public final class AnalyticsLogger {

    private AnalyticsLogger() {
    }

    public static void log(Context context, String message) {
        Logger.i("[analytics] " + message);
    }
}
