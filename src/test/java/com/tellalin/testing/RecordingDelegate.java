/*
 * Records every SDK ad callback as one line of text for tests to check. attach() puts this one
 * object on the ad manager's event dispatcher as the video, interstitial, banner and in-game
 * delegate. Each callback then goes through record(), and tests read the lines back with calls()
 * or has(). Writes and reads share the object's lock, since a callback may arrive on another
 * thread.
 */
package com.tellalin.testing;

import android.os.Looper;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdEventDispatcher;
import com.tellalin.sdk.AdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's delegates that write down each callback as "name screen args...".
 */
public class RecordingDelegate implements TellalinAds.VideoAd.VideoAdDelegate,
        TellalinAds.Interstitial.InterstitialDelegate, TellalinAds.Banner.BannerAdDelegate,
        TellalinAds.InGameAd.IGADelegate {

    /**
     * Lines appended in arrival order.
     */
    public final List<String> calls = new ArrayList<>();

    /**
     * Must run before an ad is cached, or the caching callback that cacheAndShow waits for goes
     * unrecorded.
     */
    public void attach() {
        AdEventDispatcher dispatcher = AdManager.getInstance().getAdEventDispatcher();
        dispatcher.setVideoAdDelegate(this);
        dispatcher.setInterstitialDelegate(this);
        dispatcher.setBannerAdDelegate(this);
        dispatcher.setIgaDelegate(this);
    }

    /**
     * A call heard off the main thread is written down with a mark in front.
     */
    private synchronized void record(Object... parts) {
        // Parts are joined with single spaces: record("videoAdGratified", "full", true, 6.0) gives
        // "videoAdGratified full true 6.0". Off the main thread the mark comes first. The prefix
        // used by has() then no longer matches, so a test waiting for that callback fails.
        StringBuilder sb = new StringBuilder(Looper.getMainLooper().isCurrentThread() ? "" : "off the main thread:");
        for (Object part : parts) {
            sb.append(sb.length() == 0 ? "" : " ").append(part);
        }
        calls.add(sb.toString());
    }

    public synchronized List<String> calls() {
        // A copy, so the caller can index or iterate it while more callbacks arrive.
        return new ArrayList<>(calls);
    }

    public synchronized boolean has(String prefix) {
        // Prefix match: "videoAdDisplayed clip" matches both the rewarded and the non-rewarded
        // call.
        return calls.stream().anyMatch(c -> c.startsWith(prefix));
    }

    /**
     * Each callback records its name, then its arguments in declaration order; a double such as vc
     * prints with a decimal point.
     */
    @Override public void videoAdCachingCompleted(String s, boolean r, double vc) { record("videoAdCachingCompleted", s, r, vc); }
    @Override public void videoAdCachingFailed(String s, boolean r, String e) { record("videoAdCachingFailed", s, r, e); }
    @Override public void videoAdDisplayed(String s, boolean r) { record("videoAdDisplayed", s, r); }
    @Override public void videoAdFailedToShow(String s, boolean r, String e) { record("videoAdFailedToShow", s, r, e); }
    @Override public void videoAdClosed(String s, boolean r) { record("videoAdClosed", s, r); }
    @Override public void videoAdSkipped(String s, boolean r) { record("videoAdSkipped", s, r); }
    @Override public void videoAdCompleted(String s, boolean r) { record("videoAdCompleted", s, r); }
    @Override public void videoAdGratified(String s, boolean r, double vc) { record("videoAdGratified", s, r, vc); }
    @Override public void videoAdAvailabilityStatus(String s, boolean r, boolean a) { record("videoAdAvailabilityStatus", s, r, a); }
    @Override public void interstitialCachingCompleted(String s, boolean r, double vc) { record("interstitialCachingCompleted", s, r, vc); }
    @Override public void interstitialCachingFailed(String s, boolean r, String e) { record("interstitialCachingFailed", s, r, e); }
    @Override public void interstitialDisplayed(String s, boolean r) { record("interstitialDisplayed", s, r); }
    @Override public void interstitialFailedToShow(String s, boolean r, String e) { record("interstitialFailedToShow", s, r, e); }
    @Override public void interstitialClosed(String s, boolean r) { record("interstitialClosed", s, r); }
    @Override public void interstitialSkipped(String s, boolean r) { record("interstitialSkipped", s, r); }
    @Override public void interstitialCompleted(String s, boolean r) { record("interstitialCompleted", s, r); }
    @Override public void interstitialGratified(String s, boolean r, double vc) { record("interstitialGratified", s, r, vc); }
    @Override public void interstitialAvailabilityStatus(String s, boolean r, boolean a) { record("interstitialAvailabilityStatus", s, r, a); }
    @Override public void bannerLoaded(String s) { record("bannerLoaded", s); }
    @Override public void bannerLoadFailed(String s, String e) { record("bannerLoadFailed", s, e); }
    @Override public void igaAssetsReady(String s, String assets) { record("igaAssetsReady", s, assets); }
    @Override public void igaAssetsFailed(String s, String e) { record("igaAssetsFailed", s, e); }
}
