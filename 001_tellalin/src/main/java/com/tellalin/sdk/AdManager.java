/*
 * Holds the single SDK-wide context, application id, analytics map and event dispatcher, all
 * reached through getInstance. Networks and screens report ad and IGA events here, and each report
 * method passes its arguments unchanged to the matching AdEventDispatcher method.
 * setApplicationContext has to run before any network is used: TellalinAdNetwork treats a null
 * context as not initialised, and cache folders are named after the application id.
 */
package com.tellalin.sdk;

import android.content.Context;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's hub: it holds the app's context and application id, and forwards every ad and IGA
 * event to its AdEventDispatcher, where the app sets its delegates.
 */
public class AdManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final AdManager INSTANCE = new AdManager();

    private final AdEventDispatcher adEventDispatcher = new AdEventDispatcher();
    /**
     * Analytics service name to its key; none are configured unless added here.
     */
    private final Map<String, String> analyticsDetails = new HashMap<>();
    /**
     * Null until setApplicationContext is called; applicationId is likewise null until then.
     */
    private Context applicationContext;
    private String applicationId;

    private AdManager() {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void setApplicationContext(Context context, String applicationId) {
        // Keeps the application context rather than the one passed in, so an activity passed here
        // is not held for the SDK's lifetime.
        this.applicationContext = context.getApplicationContext();
        this.applicationId = applicationId;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Map<String, String> getAnalyticsDetails() {
        // Returns the live map itself, not a copy, so callers can add analytics services to it.
        return analyticsDetails;
    }

    public AdEventDispatcher getAdEventDispatcher() {
        return adEventDispatcher;
    }

    public void adCachingCompleted(AdConfig config, double vc, String downloadTime, AdNetworkInfo info) {
        adEventDispatcher.onAdCachingCompleted(config, vc, downloadTime, info);
    }

    public void adCachingFailed(AdConfig config, String cause, AdNetworkInfo info) {
        adEventDispatcher.onAdCachingFailed(config, cause, info);
    }

    public void adAvailabilityStatus(AdConfig config, boolean available, AdNetworkInfo info) {
        adEventDispatcher.onAdAvailabilityChecked(config, available, info);
    }

    /**
     * Unlike the other ad events, a failure to show carries no network info.
     */
    public void adFailedToShow(AdConfig config, String cause) {
        adEventDispatcher.onAdFailedToShow(config, cause);
    }

    public void adDisplayed(AdConfig config, AdNetworkInfo info) {
        adEventDispatcher.onAdDisplayed(config, info);
    }

    public void adClosed(AdConfig config, AdNetworkInfo info) {
        adEventDispatcher.onAdClosed(config, info);
    }

    public void adCompleted(AdConfig config, AdNetworkInfo info) {
        adEventDispatcher.onAdCompleted(config, info);
    }

    public void adSkipped(AdConfig config, AdNetworkInfo info) {
        adEventDispatcher.onAdSkipped(config, info);
    }

    public void adGratified(AdConfig config, double vc, AdNetworkInfo info) {
        adEventDispatcher.onAdGratified(config, vc, info);
    }

    public void igaAssetsReady(AdConfig config, String assets) {
        adEventDispatcher.onIgaAssetsReady(config, assets);
    }

    public void igaAssetsFailed(AdConfig config, String cause) {
        adEventDispatcher.onIgaAssetsFailed(config, cause);
    }
}
