/*
 * Drives AdCacheManager against the rule's local ad server. cacheAd walks a pool of networks in
 * order, asks each one to cache the config's campaign, and reports completion or failure to the
 * video or interstitial delegate. checkAvailability reports whether the cached media is still on
 * disk. The tests cover file paths keyed by offer id, reuse of a finished cache, tracker posts,
 * dropping a repeated request while one runs, and moving on from a network that times out.
 * SilentNetwork keeps the callback it is given and never calls it, so a test can fire it by hand.
 */
package com.tellalin.sdk.caching;

import static com.tellalin.testing.AdServerRule.await;
import static com.tellalin.testing.AdServerRule.videoVast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellalin.app.pokktsdk.util.SdkSettings;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.adnetworks.TellalinAdNetwork;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.testing.AdServerRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    private final AdCacheManager cacheManager = new AdCacheManager();

    /**
     * Builds a new mutable list on each call, so no two calls to the manager share one pool list
     * unless a test passes the same one.
     */
    private List<AdNetwork> ownPool() {
        return new ArrayList<>(Collections.singletonList(new TellalinAdNetwork()));
    }

    @Test
    public void cachedVideoIsReportedWithItsVcFoundHealthyAgainAndAvailable() throws Exception {
        // The VAST names offer-1 with media file ad.mp4 and a vc of 5, which shows up as 5.0 in
        // the completion call.
        adServer.put("vast/home/video.xml", videoVast("offer-1", "ad.mp4", 5, ""));
        // Eight bytes are served, so a cached length of 8 proves the whole body was written.
        adServer.put("media/ad.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        AdConfig config = AdConfig.createWith("home", true, AdFormat.VIDEO);
        List<AdNetwork> pool = ownPool();

        cacheManager.cacheAd(config, pool);
        await(() -> adServer.delegate.has("videoAdCachingCompleted"));

        assertEquals("videoAdCachingCompleted home true 5.0", adServer.delegate.calls().get(0));
        // The cache file is named offer id, dash, media file name, and sits in a folder named
        // after the app id under the app's files directory.
        File cached = new File(adServer.app.getFilesDir(), ".Tellalin/" + AdServerRule.APP_ID + "/offer-1-ad.mp4");
        assertEquals(8, cached.length());
        // The VAST request carries the app id as a query parameter.
        assertTrue(adServer.hits("GET /vast/home/video.xml").get(0).contains("appId=app-1"));

        // A clone of an already cached config completes again without a new VAST request, which is
        // why the GET count below stays at one.
        cacheManager.cacheAd(config.cloneConfig(), pool);
        cacheManager.checkAvailability(config, pool);
        await(() -> adServer.delegate.calls().size() == 3);
        assertEquals("videoAdCachingCompleted home true 5.0", adServer.delegate.calls().get(1));
        assertEquals("videoAdAvailabilityStatus home true true", adServer.delegate.calls().get(2));
        assertEquals(1, adServer.hits("GET /vast/").size());

        // network success (101) on each completion, ad available (1) once
        await(() -> adServer.hits("POST /tracker").size() == 3);
        assertEquals(2, adServer.hits("POST /tracker").stream().filter(h -> h.contains("\"event\":101")).count());
        assertEquals(1, adServer.hits("POST /tracker").stream().filter(h -> h.contains("\"event\":1,")).count());

        // another campaign's file of the same name is cached apart
        adServer.put("vast/duel/video.xml", videoVast("offer-2", "duel/ad.mp4", 5, ""));
        // A one-byte body, so a length of 1 tells this file apart from the eight-byte file of the
        // first campaign.
        adServer.put("media/duel/ad.mp4", new byte[]{9});
        cacheManager.cacheAd(AdConfig.createWith("duel", true, AdFormat.VIDEO), pool);
        await(() -> adServer.delegate.calls().size() == 4);
        // Both files share one folder, one named offer-2-ad.mp4 and the other offer-1-ad.mp4, and
        // the first file keeps its 8 bytes.
        assertEquals(1, new File(cached.getParentFile(), "offer-2-ad.mp4").length());
        assertEquals(8, cached.length());

        // a cached file that is gone is not available, and the config caches again
        assertTrue(cached.delete());
        cacheManager.checkAvailability(config, pool);
        cacheManager.cacheAd(config, pool);
        // Two more calls arrive: availability false for the deleted file, then a fresh completion
        // that writes the 8 bytes again.
        await(() -> adServer.delegate.calls().size() == 6);
        assertEquals(List.of("videoAdAvailabilityStatus home true false", "videoAdCachingCompleted home true 5.0"),
                adServer.delegate.calls().subList(4, 6));
        assertEquals(8, cached.length());
    }

    @Test
    public void noCampaignOrAnEmptyPoolFailsCachingWithTheCause() {
        AdConfig config = AdConfig.createWith("nothing", true, AdFormat.VIDEO);

        // No VAST is served for this screen, so the single network fails. The message names the
        // config as screen, rewarded flag and format joined by underscores.
        cacheManager.cacheAd(config, ownPool());
        await(() -> adServer.delegate.has("videoAdCachingFailed"));
        // An empty pool fails with the same message. The single tracker POST awaited below carries
        // event 102.
        cacheManager.cacheAd(config, new ArrayList<>());

        assertEquals(List.of("videoAdCachingFailed nothing true no nothing_true_VIDEO found, caching failed!",
                        "videoAdCachingFailed nothing true no nothing_true_VIDEO found, caching failed!"),
                adServer.delegate.calls());
        await(() -> adServer.hits("POST /tracker").size() == 1);
        assertTrue(adServer.hits("POST /tracker").get(0).contains("\"event\":102"));
    }

    @Test
    public void aSecondRequestWhileTheLockIsHeldIsDropped() throws Exception {
        adServer.put("vast/busy/video.xml", videoVast("offer-2", "busy.mp4", 1, ""));
        adServer.put("media/busy.mp4", new byte[]{1});
        AdConfig config = AdConfig.createWith("busy", false, AdFormat.VIDEO);

        // Two cacheAd calls and a check from a second manager run back to back. Only one VAST
        // request and one completion result, so neither the repeat nor the other manager's check
        // makes a delegate call.
        cacheManager.cacheAd(config, ownPool());
        cacheManager.cacheAd(config, ownPool());
        new AdCacheManager().checkAvailability(config, ownPool());
        await(() -> adServer.delegate.has("videoAdCachingCompleted"));
        // give a request that was not dropped the time and the main looper to answer
        Thread.sleep(200);
        // Runs any callbacks posted to the main thread, so a late answer would show up in the call
        // list before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("videoAdCachingCompleted busy false 1.0"), adServer.delegate.calls());
        assertEquals(1, adServer.hits("GET /vast/").size());
    }

    @Test
    public void aNetworkThatTimesOutIsDroppedForTheNextInThePool() throws Exception {
        // The extra element gives the interstitial a page on the local server, which caching
        // fetches once.
        adServer.put("vast/slow/interstitial.xml", videoVast("offer-3", "unused.mp4", 2,
                "<WebViewBaseUrl>{{server}}/pages/offer-3.html</WebViewBaseUrl>"));
        adServer.put("pages/offer-3.html", "<html><body>ad</body></html>");
        // A short caching timeout, so the silent first network times out within the test's wait.
        SdkSettings.getInstance(adServer.app).setCachingTimeout(300);
        SilentNetwork silent = new SilentNetwork();
        // The silent network comes first, so the manager must time it out before TellalinAdNetwork
        // gets its turn.
        List<AdNetwork> pool = new ArrayList<>(List.of(silent, new TellalinAdNetwork()));
        AdConfig config = AdConfig.createWith("slow", false, AdFormat.INTERSTITIAL);

        cacheManager.cacheAd(config, pool);
        await(() -> adServer.delegate.has("interstitialCachingCompleted"));

        assertEquals(List.of("interstitialCachingCompleted slow false 2.0"), adServer.delegate.calls());
        // The dropped network gets notifyCachingTimeout and then adClosed, in that order.
        assertEquals(List.of("timeout", "closed"), silent.heard);
        assertEquals(1, adServer.hits("GET /pages/offer-3.html").size());
    }

    @Test
    public void aLateReportFromANetworkThatTimedOutIsDropped() {
        SdkSettings.getInstance(adServer.app).setCachingTimeout(300);
        SilentNetwork late = new SilentNetwork();
        SilentNetwork next = new SilentNetwork();
        AdConfig config = AdConfig.createWith("late", false, AdFormat.INTERSTITIAL);

        // Both networks stay silent, so each is timed out in turn and caching fails for the
        // config.
        cacheManager.cacheAd(config, new ArrayList<>(List.of(late, next)));
        await(() -> late.heard.contains("closed"));
        // The first network's stored callback is fired after it was closed. Neither the failure
        // nor the success reaches the delegate; only the manager's own failure does.
        late.caching.onFailure("too late");
        late.caching.onSuccess(1.0);
        await(() -> adServer.delegate.has("interstitialCachingFailed"));

        assertEquals(List.of("interstitialCachingFailed late false no late_false_INTERSTITIAL found, caching failed!"),
                adServer.delegate.calls());
        // The second network also heard timeout and closed, so the late reports neither stopped
        // nor restarted the walk.
        assertEquals(List.of("timeout", "closed"), next.heard);
    }

    /**
     * A network that never answers a caching request by itself.
     */
    static class SilentNetwork extends AdNetwork {
        /**
         * A synchronized list, so await can poll it while the manager adds to it.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());

        @Override public AdNetworkInfo getAdNetworkInfo() { return new AdNetworkInfo("silent", "7", 2); }
        @Override public boolean isInitialised() { return true; }
        @Override public boolean supportsAdConfig(AdConfig adConfig) { return true; }
        /**
         * Set by cacheAd and never called by this class; tests fire it themselves.
         */
        Callbacks.WithSuccessAndFailure<Double, String> caching;

        @Override public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) { caching = callback; }
        @Override public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback) { }
        @Override public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) { }
        @Override public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean forCaching) { return false; }
        @Override public double getAdVC(AdConfig adConfig) { return 0; }
        @Override public void notifyCachingTimeout(AdConfig adConfig) { heard.add("timeout"); }
        @Override public void adClosed(AdConfig adConfig) { heard.add("closed"); }
    }
}
