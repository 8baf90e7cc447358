/*
 * Turns ad lifecycle events from the SDK into analytics records and into calls on the app's
 * delegates. Each video and interstitial handler works the same way when its network info is
 * non-null: it builds a map keyed "ScreenName" and sends it through SdkUtils.trackAnalyticsEvent,
 * using the context and analytics details from the AdManager singleton, and writes the same
 * message to AnalyticsLogger. It then switches on config.adFormat to call the matching delegate
 * method. The banner and IGA handlers skip analytics and only forward to their delegates. When a
 * delegate is null, its event becomes a log line and nothing more.
 */
package com.tellalin.sdk;

import com.tellalin.TellalinAds;
import com.tellalin.app.pokktsdk.util.SdkUtils;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.util.AnalyticsLogger;
import com.tellalin.sdk.utils.NetworkUtils;
import com.tellalin.sdk.session.NetworkTracker;
import com.tellalin.sdk.session.NetworkTrackerEvents;

import java.util.HashMap;
import java.util.Map;

/**
 * The only state is the four delegate references, and each handler reads them when it runs, so a
 * delegate set after an event has fired never receives that event.
 */
public class  AdEventDispatcher {
    /**
     * Receives VIDEO events; it stays null until setVideoAdDelegate is called, and passing null
     * later turns video events back into log lines.
     */
    private TellalinAds.VideoAd.VideoAdDelegate videoAdDelegate;
    /**
     * Receives INTERSTITIAL events; while it is null those handlers log and return.
     */
    private TellalinAds.Interstitial.InterstitialDelegate interstitialDelegate;
    /**
     * Read only by the two banner handlers, which take a bare screen name rather than an AdConfig.
     */
    private TellalinAds.Banner.BannerAdDelegate bannerDelegate;
    /**
     * Read only by the two IGA handlers; they use config.screenName and ignore config.adFormat.
     */
    private TellalinAds.InGameAd.IGADelegate igaDelegate;

    /**
     * Reports a finished cache. downloadTime arrives already formatted; it goes into the analytics
     * map and is logged with " secs" appended, so the caller decides its format. eCPM reaches the
     * delegate unchanged, so 1.25 arrives as 1.25.
     */
    public void onAdCachingCompleted(AdConfig config, double eCPM, String downloadTime, AdNetworkInfo info) {
        // A null info still lets the delegate hear of the event; only analytics, logging and
        // network tracking are skipped. config must be non-null on both paths because its fields
        // are read.
        if (info != null){
            Map map = new HashMap();
            map.put("ScreenName", config.screenName);
            map.put("DownloadTime",downloadTime);
            // The connection type is sampled when caching completes, not when the download began.
            map.put("ConnectionType",NetworkUtils.getConnectionType(AdManager.getInstance().getApplicationContext()));
            String analyticMessage = "Ad download completed "+info.getName();
            SdkUtils.trackAnalyticsEvent(AdManager.getInstance().getApplicationContext(),analyticMessage, AdManager.getInstance().getAnalyticsDetails(),map);
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(),analyticMessage);
            Logger.i(info.getName()+" Caching Completed In "+downloadTime+" secs");
            // Records MEDIATION_NETWORK_SUCCESS in the NetworkTracker under this network's id.
            NetworkTracker.trackEvent(AdManager.getInstance().getApplicationContext(),info.getNetworkId(), NetworkTrackerEvents.MEDIATION_NETWORK_SUCCESS);
        }

        // Only VIDEO and INTERSTITIAL reach a delegate. Any other format, such as the BRANDING
        // format used for IGA assets, leaves the switch with no callback, and a null adFormat
        // throws at the switch.
        switch (config.adFormat){
            case VIDEO:
                if(videoAdDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    // This return and the break below end the method the same way, because nothing
                    // follows the switch.
                    return;
                }
                videoAdDelegate.videoAdCachingCompleted(config.screenName, config.isRewarded, eCPM);
                break;
            case INTERSTITIAL:
                if(interstitialDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                interstitialDelegate.interstitialCachingCompleted(config.screenName, config.isRewarded, eCPM);
                break;
        }
    }

    /**
     * Reports a failed cache. The free-text cause goes to the delegate unchanged, while the
     * analytics map carries only the screen name.
     */
    public void onAdCachingFailed(AdConfig config, String cause, AdNetworkInfo info){
        if (info != null){
            String analyticMessage = "Ad download failed "+info.getName();
            Logger.d(info.getName() + " DelegateHelper Caching failed !" + " Reason: " + cause);
            Map map = new HashMap();
            map.put("ScreenName",config.screenName);
            SdkUtils.trackAnalyticsEvent(AdManager.getInstance().getApplicationContext(), analyticMessage, AdManager.getInstance().getAnalyticsDetails(),map);
            Logger.i(info.getName()+" "+cause);
            // AnalyticsLogger receives the cause followed by the network name. The other handlers
            // log the same message they send to trackAnalyticsEvent.
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(), cause + " " + info.getName());
            NetworkTracker.trackEvent(AdManager.getInstance().getApplicationContext(), info.getNetworkId(), NetworkTrackerEvents.MEDIATION_NETWORK_SUCCESS);
            NetworkTracker.trackEvent(AdManager.getInstance().getApplicationContext(), info.getNetworkId(), NetworkTrackerEvents.MEDIATION_NETWORK_DEFAULTED);
        }

        switch (config.adFormat){
            case VIDEO:
                if(videoAdDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                videoAdDelegate.videoAdCachingFailed(config.screenName, config.isRewarded, cause);
                break;
            case INTERSTITIAL:
                if(interstitialDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                interstitialDelegate.interstitialCachingFailed(config.screenName, config.isRewarded, cause);
                break;
        }
    }

    /**
     * Analytics run only when info is non-null; after that, the format decides which displayed
     * callback runs.
     */
    public void onAdDisplayed(AdConfig config, AdNetworkInfo info){
        if(info !=null){
            Map map = new HashMap();
            map.put("ScreenName",config.screenName);
            String analyticMessage = "Ad displayed "+info.getName();
            SdkUtils.trackAnalyticsEvent(AdManager.getInstance().getApplicationContext(), analyticMessage, AdManager.getInstance().getAnalyticsDetails(),map);
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(),analyticMessage);
        }
        switch (config.adFormat){
            case VIDEO:
                if(videoAdDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                videoAdDelegate.videoAdDisplayed(config.screenName, config.isRewarded);
                break;
            case INTERSTITIAL:
                if(interstitialDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                interstitialDelegate.interstitialDisplayed(config.screenName, config.isRewarded);
                break;
        }
    }

    /**
     * This handler takes no network info, so a failure to show never reaches analytics or the
     * tracker; only the delegate hears of it, with the cause passed through.
     */
    public void onAdFailedToShow(AdConfig config, String cause){
        switch (config.adFormat){
            case VIDEO:
                if(videoAdDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                videoAdDelegate.videoAdFailedToShow(config.screenName, config.isRewarded, cause);
                break;
            case INTERSTITIAL:
                if(interstitialDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                interstitialDelegate.interstitialFailedToShow(config.screenName, config.isRewarded, cause);
                break;
        }
    }

    /**
     * Same shape as onAdDisplayed: analytics for a non-null info, then the format-specific closed
     * callback with the screen name and rewarded flag.
     */
    public void onAdClosed(AdConfig config, AdNetworkInfo info){
        if(info != null){
            Map map = new HashMap();
            map.put("ScreenName",config.screenName);
            String analyticMessage = "Ad closed "+info.getName();
            SdkUtils.trackAnalyticsEvent(AdManager.getInstance().getApplicationContext(), analyticMessage, AdManager.getInstance().getAnalyticsDetails(),map);
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(),analyticMessage);
        }
        switch (config.adFormat){
            case VIDEO:
                if(videoAdDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                videoAdDelegate.videoAdClosed(config.screenName, config.isRewarded);
                break;
            case INTERSTITIAL:
                if(interstitialDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                interstitialDelegate.interstitialClosed(config.screenName, config.isRewarded);
                break;
        }
    }

    /**
     * The skip is forwarded with only the screen name and rewarded flag; no cause or eCPM is
     * involved.
     */
    public void onAdSkipped(AdConfig config, AdNetworkInfo info){
        if(info !=null){
            Map map = new HashMap();
            map.put("ScreenName",config.screenName);
            String analyticMessage = "Ad skipped "+info.getName();
            SdkUtils.trackAnalyticsEvent(AdManager.getInstance().getApplicationContext(), analyticMessage, AdManager.getInstance().getAnalyticsDetails(),map);
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(),analyticMessage);
        }
        switch (config.adFormat){
            case VIDEO:
                if(videoAdDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                videoAdDelegate.videoAdSkipped(config.screenName, config.isRewarded);
                break;
            case INTERSTITIAL:
                if(interstitialDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                interstitialDelegate.interstitialSkipped(config.screenName, config.isRewarded);
                break;
        }
    }

    /**
     * Completion follows the same pattern; the delegate cannot tell from these arguments which
     * network served the ad.
     */
    public void onAdCompleted(AdConfig config, AdNetworkInfo info){
        if(info != null){
            Map map = new HashMap();
            map.put("ScreenName",config.screenName);
            String analyticMessage = "Ad completed "+info.getName();
            SdkUtils.trackAnalyticsEvent(AdManager.getInstance().getApplicationContext(), analyticMessage, AdManager.getInstance().getAnalyticsDetails(),map);
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(),analyticMessage);
        }
        switch (config.adFormat){
            case VIDEO:
                if(videoAdDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                videoAdDelegate.videoAdCompleted(config.screenName, config.isRewarded);
                break;
            case INTERSTITIAL:
                if(interstitialDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                interstitialDelegate.interstitialCompleted(config.screenName, config.isRewarded);
                break;
        }
    }

    /**
     * The delegate receives eCPM as a double, while NetworkTracker.trackGratification receives it
     * narrowed to a float.
     */
    public void onAdGratified(AdConfig config, double eCPM, AdNetworkInfo info){
        if (info != null){
            // Only networks whose getNetworkType() returns 1 feed trackGratification; the
            // analytics below run for every non-null info.
            if(info.getNetworkType() == 1){
                NetworkTracker.trackGratification(AdManager.getInstance().getApplicationContext(),(float)eCPM);
            }
            Map map = new HashMap();
            map.put("ScreenName",config.screenName);
            String analyticMessage = "Ad gratified "+info.getName();
            SdkUtils.trackAnalyticsEvent(AdManager.getInstance().getApplicationContext(), analyticMessage, AdManager.getInstance().getAnalyticsDetails(),map);
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(),analyticMessage);
        }
        switch (config.adFormat){
            case VIDEO:
                if(videoAdDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                videoAdDelegate.videoAdGratified(config.screenName, config.isRewarded, eCPM);
                break;
            case INTERSTITIAL:
                if(interstitialDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                interstitialDelegate.interstitialGratified(config.screenName, config.isRewarded, eCPM);
                break;
        }
    }

    /**
     * canCache is forwarded to the delegate and shows up only in the Logger line. The analytics
     * message does not include it.
     */
    public void onAdAvailabilityChecked(AdConfig config, boolean canCache, AdNetworkInfo info){
        if(info != null){
            Map map = new HashMap();
            map.put("ScreenName",config.screenName);
            String analyticMessage = "Ad Available Called "+info.getName();
            SdkUtils.trackAnalyticsEvent(AdManager.getInstance().getApplicationContext(), analyticMessage, AdManager.getInstance().getAnalyticsDetails(),map);
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(),analyticMessage);
            Logger.i("Check Availability Status "+canCache+" for network "+info.getName());
        }
        switch (config.adFormat){
            case VIDEO:
                if(videoAdDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                videoAdDelegate.videoAdAvailabilityStatus(config.screenName, config.isRewarded, canCache);
                break;
            case INTERSTITIAL:
                if(interstitialDelegate == null){
                    Logger.i("VideoAdDelegate is not implemented!");
                    return;
                }
                interstitialDelegate.interstitialAvailabilityStatus(config.screenName, config.isRewarded, canCache);
                break;
        }
    }

    /**
     * Banner events need no AdConfig and bypass analytics; the screen name is passed on as given.
     */
    public void onBannerLoaded(String screenName){
        if(bannerDelegate == null){
            Logger.i("TellalinAdDelegate is not implemented!");
            return;
        }
        bannerDelegate.bannerLoaded(screenName);
    }

    /**
     * The cause goes to the delegate unchanged; a null bannerDelegate only produces a log line.
     */
    public void onBannerLoadFailed(String screenName, String cause){
        if(bannerDelegate == null){
            Logger.i("TellalinAdDelegate is not implemented!");
            return;
        }
        bannerDelegate.bannerLoadFailed(screenName, cause);
    }

    /**
     * campaigns is forwarded untouched together with config.screenName; the dispatcher never
     * parses it.
     */
    public void onIgaAssetsReady(AdConfig config, String campaigns) {
        if(igaDelegate == null){
            Logger.i("TellalinAdDelegate is not implemented!");
            return;
        }
        igaDelegate.igaAssetsReady(config.screenName, campaigns);
    }

    /**
     * The failure cause reaches igaAssetsFailed unchanged along with the screen name.
     */
    public void onIgaAssetsFailed(AdConfig config, String cause) {
        if(igaDelegate == null){
            Logger.i("TellalinAdDelegate is not implemented!");
            return;
        }
        igaDelegate.igaAssetsFailed(config.screenName, cause);
    }

    /**
     * @param videoAdDelegate delegate that receives video ad callbacks
     */
    public void setVideoAdDelegate(TellalinAds.VideoAd.VideoAdDelegate videoAdDelegate){
        // Replaces any earlier video delegate; later video events go to the new one.
        this.videoAdDelegate = videoAdDelegate;
    }

    /**
     * @param interstitialDelegate delegate that receives interstitial callbacks
     */
    public void setInterstitialDelegate(TellalinAds.Interstitial.InterstitialDelegate interstitialDelegate){
        // Replaces any earlier interstitial delegate; null silences interstitial callbacks.
        this.interstitialDelegate = interstitialDelegate;
    }

    /**
     * @param bannerDelegate delegate that receives banner callbacks
     */
    public void setBannerAdDelegate(TellalinAds.Banner.BannerAdDelegate bannerDelegate){
        // Replaces the banner delegate used by onBannerLoaded and onBannerLoadFailed.
        this.bannerDelegate = bannerDelegate;
    }

    public void setIgaDelegate(TellalinAds.InGameAd.IGADelegate delegate) {
        // Replaces the delegate used by the two IGA handlers.
        this.igaDelegate = delegate;
    }
}
