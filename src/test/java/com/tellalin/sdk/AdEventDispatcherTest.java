/*
 * Checks that the dispatcher shared through AdManager sends each ad event to the delegate for its
 * format. It also checks that gratification posts a tracker hit for only one of two network infos,
 * and that events with no delegate set reach nobody. AdServerRule records every delegate callback
 * as one space-joined string in calls(), and every request its local server saw in hits(). Each
 * assertion compares against those two records.
 */
package com.tellalin.sdk;

import static org.junit.Assert.assertEquals;

import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.testing.AdServerRule;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdEventDispatcherTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    /**
     * This is the very dispatcher AdManager uses, so events sent through AdManager and events sent
     * to it directly end up in one call record.
     */
    private final AdEventDispatcher dispatcher = AdManager.getInstance().getAdEventDispatcher();
    private final AdNetworkInfo info = new AdNetworkInfo("Tellalin", "1", 1);

    @Test
    public void eachFormatReachesItsOwnDelegate() {
        AdManager.getInstance().adDisplayed(AdConfig.createWith("s", true, AdFormat.INTERSTITIAL), info);
        AdManager.getInstance().adClosed(AdConfig.createWith("s", false, AdFormat.VIDEO), info);
        // A BRANDING caching completion has no entry in the expected list, so it reaches no
        // delegate.
        AdManager.getInstance().adCachingCompleted(AdConfig.createWith("s", false, AdFormat.BRANDING), 1, "0", info);
        dispatcher.onBannerLoaded("b");
        dispatcher.onBannerLoadFailed("b", "no fill");
        AdManager.getInstance().igaAssetsReady(AdConfig.createWith("i", false, AdFormat.BRANDING), "[]");
        AdManager.getInstance().igaAssetsFailed(AdConfig.createWith("i", false, AdFormat.BRANDING), "none");

        assertEquals(List.of("interstitialDisplayed s true", "videoAdClosed s false", "bannerLoaded b",
                "bannerLoadFailed b no fill", "igaAssetsReady i []", "igaAssetsFailed i none"), adServer.delegate.calls());
    }

    @Test
    public void gratificationIsTrackedOnlyForNetworksOfTypeOne() {
        AdConfig config = AdConfig.createWith("g", true, AdFormat.VIDEO);
        dispatcher.onAdGratified(config, 2.5, new AdNetworkInfo("other", "3", 2));
        dispatcher.onAdGratified(config, 2.5, info);

        // Both calls notify the video delegate, but only the info built with 1 as its third
        // argument posts to the tracker. The await therefore stops at exactly one POST.
        AdServerRule.await(() -> adServer.hits("POST /tracker").size() == 1);
        assertEquals(List.of("videoAdGratified g true 2.5", "videoAdGratified g true 2.5"), adServer.delegate.calls());
        assertEquals(true, adServer.hits("POST /tracker").get(0).contains("\"event\":5,\"value\":2.5"));
    }

    @Test
    public void withNoDelegateAnEventOnlyLogs() {
        // All four delegates are cleared, so every event below falls through; the empty call list
        // is the only evidence.
        dispatcher.setVideoAdDelegate(null);
        dispatcher.setInterstitialDelegate(null);
        dispatcher.setBannerAdDelegate(null);
        dispatcher.setIgaDelegate(null);

        dispatcher.onAdCompleted(AdConfig.createWith("n", true, AdFormat.VIDEO), info);
        dispatcher.onAdFailedToShow(AdConfig.createWith("n", true, AdFormat.INTERSTITIAL), "x");
        dispatcher.onBannerLoaded("n");
        dispatcher.onIgaAssetsFailed(AdConfig.createWith("n", false, AdFormat.BRANDING), "x");

        assertEquals(List.of(), adServer.delegate.calls());
    }
}
