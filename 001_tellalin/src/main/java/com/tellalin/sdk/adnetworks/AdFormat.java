/*
 * The ad kinds a request can ask for; AdConfig equality includes this value.
 */
package com.tellalin.sdk.adnetworks;

public enum AdFormat {
    VIDEO,
    INTERSTITIAL,
    BRANDING
}
