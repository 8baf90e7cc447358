/*
 * Runs one full pass of the SDK from a single activity, and each callback starts the next step. It
 * caches the video, then the interstitial, then checks availability and shows the video. It shows
 * the interstitial once the video closes, and downloads in-game ad assets once the interstitial
 * closes. Every step uses the same one-network pool and the same cache manager instance. Each
 * final callback, success or failure, sets the static finished flag, which is how an outside
 * runner knows the chain has stopped.
 */
package com.tellalin.example;

import android.app.Activity;
import android.os.Bundle;

import com.tellalin.TellalinAds;
import com.tellalin.app.pokktsdk.util.SdkSettings;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdEventDispatcher;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.TellalinAdNetwork;
import com.tellalin.sdk.caching.AdCacheManager;
import com.tellalin.sdk.iga.IgaAssetDownloader;
import com.tellalin.sdk.models.UserProfile;
import com.tellalin.sdk.social.SocialProfileFetcher;

import java.util.Collections;
import java.util.List;

/**
 * A host app: it sets the SDK up, caches a rewarded video and an interstitial for its lobby
 * screen, shows them one after the other, downloads the lobby's in-game ad assets and prints
 * every callback and the user's profile. The ad server's URL comes in the "adServerUrl" extra.
 */
public class ExampleActivity extends Activity implements TellalinAds.VideoAd.VideoAdDelegate,
        TellalinAds.Interstitial.InterstitialDelegate, TellalinAds.InGameAd.IGADelegate {

    /**
     * Public and static so a test can poll it; it is never reset, so it stays true for the rest of
     * the process.
     */
    public static boolean finished;

    private static final String SCREEN = "lobby";
    /**
     * Both configs use the same screen name and differ only in the boolean and the format.
     */
    private final AdConfig video = AdConfig.createWith(SCREEN, true, AdFormat.VIDEO);
    private final AdConfig interstitial = AdConfig.createWith(SCREEN, false, AdFormat.INTERSTITIAL);
    private final List<AdNetwork> pool = Collections.singletonList(new TellalinAdNetwork());
    private final AdCacheManager cacheManager = new AdCacheManager();
    /**
     * Set only by interstitialCachingCompleted; it guards showing the interstitial after the video
     * closes.
     */
    private boolean interstitialCached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK context and server URL are set, and all three delegates are registered, before
        // the first cacheAd call, so its callbacks have a receiver.
        AdManager.getInstance().setApplicationContext(this, "example-app");
        // Without the adServerUrl extra this passes null.
        SdkSettings.getInstance(this).setAdServerUrl(getIntent().getStringExtra("adServerUrl"));
        AdEventDispatcher dispatcher = AdManager.getInstance().getAdEventDispatcher();
        dispatcher.setVideoAdDelegate(this);
        dispatcher.setInterstitialDelegate(this);
        dispatcher.setIgaDelegate(this);
        // Starts the social profile fetch early; igaAssetsReady later prints the UserProfile
        // singleton.
        SocialProfileFetcher.fetchSocialProfile(this);
        cacheManager.cacheAd(video, pool);
    }

    private static void print(String line) {
        System.out.println("example: " + line);
    }

    @Override
    public void videoAdCachingCompleted(String screenName, boolean isRewarded, double vc) {
        print("video caching completed for " + screenName + ", vc " + vc);
        // The interstitial is cached only after the video has finished caching, so the two never
        // cache at once.
        cacheManager.cacheAd(interstitial, pool);
    }

    @Override
    public void interstitialCachingCompleted(String screenName, boolean isRewarded, double vc) {
        print("interstitial caching completed for " + screenName);
        interstitialCached = true;
        // Checks the video rather than the interstitial, and the answer arrives in
        // videoAdAvailabilityStatus.
        cacheManager.checkAvailability(video, pool);
    }

    @Override
    public void videoAdAvailabilityStatus(String screenName, boolean isRewarded, boolean isAdAvailable) {
        print("video available for " + screenName + ": " + isAdAvailable);
        // Shows the video whatever isAdAvailable says.
        cacheManager.showAd(video, pool);
    }

    @Override
    public void videoAdDisplayed(String screenName, boolean isRewarded) {
        print("video displayed on " + screenName);
    }

    @Override
    public void videoAdCompleted(String screenName, boolean isRewarded) {
        print("video completed on " + screenName);
    }

    @Override
    public void videoAdGratified(String screenName, boolean isRewarded, double vc) {
        print("video gratified on " + screenName + " with " + vc);
    }

    @Override
    public void videoAdSkipped(String screenName, boolean isRewarded) {
        print("video skipped on " + screenName);
    }

    /**
     * A shown ad keeps its config's lock and blocks this manager until the app lets it go.
     */
    @Override
    public void videoAdClosed(String screenName, boolean isRewarded) {
        print("video closed on " + screenName);
        // The cached network is cleared and the lock released before the interstitial is shown.
        cacheManager.clearCachedNetwork(video);
        cacheManager.releaseCachingLock(video);
        // On the normal path this is already true, since the availability check that led to this
        // show ran after interstitial caching completed.
        if (interstitialCached) {
            cacheManager.showAd(interstitial, pool);
        }
    }

    @Override
    public void interstitialDisplayed(String screenName, boolean isRewarded) {
        print("interstitial displayed on " + screenName);
    }

    @Override
    public void interstitialClosed(String screenName, boolean isRewarded) {
        print("interstitial closed on " + screenName);
        cacheManager.clearCachedNetwork(interstitial);
        cacheManager.releaseCachingLock(interstitial);
        // Last step of the chain; its result arrives in igaAssetsReady or igaAssetsFailed.
        new IgaAssetDownloader().downloadAssets(this, pool, SCREEN);
    }

    @Override
    public void igaAssetsReady(String screenName, String assets) {
        print("IGA assets for " + screenName + ": " + assets);
        UserProfile profile = UserProfile.getInstance();
        // Prints whatever the singleton holds at this moment.
        print("profile: " + profile.name + ", " + profile.gender + ", born " + profile.birthday + ", age "
                + profile.age + ", " + profile.relationshipStatus);
        // On the success path, this is the only place that sets finished.
        finished = true;
    }

    @Override
    public void igaAssetsFailed(String screenName, String errorMessage) {
        print("IGA assets failed for " + screenName + ": " + errorMessage);
        finished = true;
    }

    @Override
    public void videoAdCachingFailed(String screenName, boolean isRewarded, String errorMessage) {
        print("video caching failed for " + screenName + ": " + errorMessage);
        // Any failure along the chain also ends the run, since no later step will be triggered.
        finished = true;
    }

    @Override
    public void videoAdFailedToShow(String screenName, boolean isRewarded, String errorMessage) {
        print("video failed to show on " + screenName + ": " + errorMessage);
        finished = true;
    }

    @Override
    public void interstitialCachingFailed(String screenName, boolean isRewarded, String errorMessage) {
        print("interstitial caching failed for " + screenName + ": " + errorMessage);
        finished = true;
    }

    @Override
    public void interstitialFailedToShow(String screenName, boolean isRewarded, String errorMessage) {
        print("interstitial failed to show on " + screenName + ": " + errorMessage);
        finished = true;
    }

    @Override
    public void interstitialAvailabilityStatus(String screenName, boolean isRewarded, boolean isAdAvailable) {
        // Only logs; no step of the chain waits on this or the other interstitial callbacks below.
        print("interstitial available for " + screenName + ": " + isAdAvailable);
    }

    @Override
    public void interstitialSkipped(String screenName, boolean isRewarded) {
        print("interstitial skipped on " + screenName);
    }

    @Override
    public void interstitialCompleted(String screenName, boolean isRewarded) {
        print("interstitial completed on " + screenName);
    }

    @Override
    public void interstitialGratified(String screenName, boolean isRewarded, double vc) {
        print("interstitial gratified on " + screenName + " with " + vc);
    }
}
