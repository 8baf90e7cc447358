/*
 * Small helpers shared across the SDK: string and URL checks, the caching timeout lookup, and
 * analytics event dispatch.
 */
package com.tellalin.app.pokktsdk.util;

import android.content.Context;
import android.webkit.URLUtil;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;

import java.util.Map;

public final class SdkUtils {

    private SdkUtils() {
    }

    public static boolean isNotEmpty(String value) {
        // A string of only whitespace counts as empty, so "  " fails just as null does.
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isValidUrl(String url) {
        // Only http and https URLs pass; a file path or a blank string is rejected.
        return isNotEmpty(url) && URLUtil.isNetworkUrl(url);
    }

    /**
     * Milliseconds a network may take to cache an ad before the next one is tried.
     */
    public static long getCachingTimeout(Context context, AdNetworkInfo info) {
        // Every network gets the same timeout, read from SdkSettings on each call.
        return SdkSettings.getInstance(context).getCachingTimeout();
    }

    /**
     * Hands an event to each analytics service named in analyticsDetails (service name to its
     * key); with none configured the event is only logged.
     */
    public static void trackAnalyticsEvent(Context context, String event, Map<String, String> analyticsDetails,
                                           Map<String, Object> parameters) {
        Logger.d("analytics event: " + event + " " + parameters);
        if (analyticsDetails != null) {
            // Each configured service gets its own log line naming the event; the service keys
            // held as map values are not read.
            for (String service : analyticsDetails.keySet()) {
                Logger.d("analytics event for " + service + ": " + event);
            }
        }
    }
}
