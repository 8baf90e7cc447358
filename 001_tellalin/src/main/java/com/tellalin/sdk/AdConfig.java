/*
 * Describes one ad request and serves as the map key under which networks find its campaign and
 * pending work, so equals and hashCode decide which requests share that state.
 */
package com.tellalin.sdk;

import com.tellalin.sdk.adnetworks.AdFormat;

import java.util.Objects;

/**
 * What an ad request is for. Configs with the same screen name, reward flag and format are equal,
 * so they share one caching lock and one cached ad; sWidth and sHeight only size a request.
 */
public class AdConfig {

    public String screenName;
    public boolean isRewarded;
    public AdFormat adFormat;
    public int sWidth;
    public int sHeight;

    /**
     * sWidth and sHeight stay 0 until the caller sets them.
     */
    public static AdConfig createWith(String screenName, boolean isRewarded, AdFormat adFormat) {
        AdConfig config = new AdConfig();
        config.screenName = screenName;
        config.isRewarded = isRewarded;
        config.adFormat = adFormat;
        return config;
    }

    public AdConfig cloneConfig() {
        // Goes through createWith so the copy's equality fields match, then copies the size, which
        // equality ignores.
        AdConfig config = createWith(screenName, isRewarded, adFormat);
        config.sWidth = sWidth;
        config.sHeight = sHeight;
        return config;
    }

    public String toStringForLog() {
        return "[screen: " + screenName + ", rewarded: " + isRewarded + ", format: " + adFormat + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdConfig)) {
            return false;
        }
        AdConfig other = (AdConfig) o;
        // adFormat is compared by identity, which is exact for enum constants; a screenName that
        // is null on both sides still counts as equal.
        return isRewarded == other.isRewarded && adFormat == other.adFormat
                && Objects.equals(screenName, other.screenName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal configs hash alike, and a
        // config that differs only in size finds the same map entry.
        return Objects.hash(screenName, isRewarded, adFormat);
    }
}
