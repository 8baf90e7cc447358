/*
 * Stores and reads the SDK's ad server URL, caching timeout and social profile switches in one
 * private shared preferences file. Each getInstance call wraps that same file, so all instances
 * share state through it. Writes use apply, so they are saved to disk in the background but are
 * visible to later reads at once.
 */
package com.tellalin.app.pokktsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in the app's shared preferences. The ad server has no default: until
 * the app names one, no campaign is fetched and no tracker is sent.
 */
public class SdkSettings {

    private static final String PREFERENCES = "tellalin_sdk_settings";
    private static final String AD_SERVER_URL = "adServerUrl";
    private static final String CACHING_TIMEOUT = "cachingTimeoutMillis";
    private static final String FACEBOOK_ENABLED = "facebookEnabled";
    private static final String GOOGLE_PLUS_ENABLED = "googlePlusEnabled";
    /**
     * One minute, used until the app sets its own timeout.
     */
    private static final long DEFAULT_CACHING_TIMEOUT = 60000;

    private final SharedPreferences preferences;

    private SdkSettings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SdkSettings getInstance(Context context) {
        // Returns a new wrapper on every call; this stays cheap because Android keeps one
        // SharedPreferences object per file name.
        return new SdkSettings(context);
    }

    /**
     * The ad server's base URL, such as http://127.0.0.1:8080, or null when none is set.
     */
    public String getAdServerUrl() {
        return preferences.getString(AD_SERVER_URL, null);
    }

    public void setAdServerUrl(String adServerUrl) {
        // Passing null removes the key, so getAdServerUrl returns null again and fetching stops.
        preferences.edit().putString(AD_SERVER_URL, adServerUrl).apply();
    }

    public long getCachingTimeout() {
        return preferences.getLong(CACHING_TIMEOUT, DEFAULT_CACHING_TIMEOUT);
    }

    public void setCachingTimeout(long millis) {
        preferences.edit().putLong(CACHING_TIMEOUT, millis).apply();
    }

    /**
     * Whether the user profile may be read from Facebook; on unless the app turns it off.
     */
    public boolean isFacebookEnabled() {
        // Both social switches default to true, so a fresh install allows reading the profile.
        return preferences.getBoolean(FACEBOOK_ENABLED, true);
    }

    public void setFacebookEnabled(boolean enabled) {
        preferences.edit().putBoolean(FACEBOOK_ENABLED, enabled).apply();
    }

    public boolean isGooglePlusEnabled() {
        return preferences.getBoolean(GOOGLE_PLUS_ENABLED, true);
    }

    public void setGooglePlusEnabled(boolean enabled) {
        preferences.edit().putBoolean(GOOGLE_PLUS_ENABLED, enabled).apply();
    }
}
