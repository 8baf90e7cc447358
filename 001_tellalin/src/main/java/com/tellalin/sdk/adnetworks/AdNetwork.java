/*
 * Defines what every ad network must offer: identifying itself, saying which configs it can serve,
 * caching, showing and checking ads, and hearing that a caching attempt timed out or that an ad is
 * finished with. Results come back through Callbacks rather than as return values, because the
 * work runs asynchronously.
 */
package com.tellalin.sdk.adnetworks;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * A source of ads in the pool that AdCacheManager and IgaAssetDownloader walk.
 */
public abstract class AdNetwork {

    public abstract AdNetworkInfo getAdNetworkInfo();

    public abstract boolean isInitialised();

    public abstract boolean supportsAdConfig(AdConfig adConfig);

    /**
     * Fetches and caches an ad; success carries the bid.
     */
    public abstract void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback);

    /**
     * Shows the cached ad; only a failure is reported here, the rest goes through AdManager.
     */
    public abstract void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback);

    /**
     * Success carries the campaign that makes the ad available.
     */
    public abstract void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback);

    /**
     * Whether the ad cached for the config is there and usable.
     */
    public abstract boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean forCaching);

    /**
     * The value held with the ad cached for the config.
     */
    public abstract double getAdVC(AdConfig adConfig);

    /**
     * The caching of this config took too long; its late result is to be dropped.
     */
    public abstract void notifyCachingTimeout(AdConfig adConfig);

    /**
     * The ad of this config is done with: shown, failed or dropped.
     */
    public abstract void adClosed(AdConfig adConfig);
}
