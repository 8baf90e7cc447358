/*
 * Declares the callback interfaces an app implements to hear about its ads, grouped by ad kind:
 * video, interstitial, banner and in-game ads. Video and interstitial delegates follow one ad from
 * caching through display to close, skip, completion and gratification, and each call names the
 * screen and whether the ad is rewarded. Banner and in-game delegates only report whether loading
 * succeeded or failed. The outer class holds no state and cannot be instantiated.
 */
package com.tellalin;

/**
 * The delegates through which an app hears of its ads; set them on
 * AdManager.getInstance().getAdEventDispatcher().
 */
public final class TellalinAds {

    /**
     * Private, so the class serves only as a namespace for the nested interfaces.
     */
    private TellalinAds() {
    }

    public interface VideoAd {
        interface VideoAdDelegate {
            void videoAdCachingCompleted(String screenName, boolean isRewarded, double vc);

            void videoAdCachingFailed(String screenName, boolean isRewarded, String errorMessage);

            void videoAdDisplayed(String screenName, boolean isRewarded);

            void videoAdFailedToShow(String screenName, boolean isRewarded, String errorMessage);

            void videoAdClosed(String screenName, boolean isRewarded);

            void videoAdSkipped(String screenName, boolean isRewarded);

            void videoAdCompleted(String screenName, boolean isRewarded);

            void videoAdGratified(String screenName, boolean isRewarded, double vc);

            /**
             * Answers an availability check for the screen rather than reporting a step in one
             * ad's life.
             */
            void videoAdAvailabilityStatus(String screenName, boolean isRewarded, boolean isAdAvailable);
        }
    }

    public interface Interstitial {
        interface InterstitialDelegate {
            void interstitialCachingCompleted(String screenName, boolean isRewarded, double vc);

            void interstitialCachingFailed(String screenName, boolean isRewarded, String errorMessage);

            void interstitialDisplayed(String screenName, boolean isRewarded);

            void interstitialFailedToShow(String screenName, boolean isRewarded, String errorMessage);

            void interstitialClosed(String screenName, boolean isRewarded);

            void interstitialSkipped(String screenName, boolean isRewarded);

            void interstitialCompleted(String screenName, boolean isRewarded);

            void interstitialGratified(String screenName, boolean isRewarded, double vc);

            void interstitialAvailabilityStatus(String screenName, boolean isRewarded, boolean isAdAvailable);
        }
    }

    public interface Banner {
        interface BannerAdDelegate {
            /**
             * Banner callbacks carry no reward flag; a banner is named only by its screen.
             */
            void bannerLoaded(String screenName);

            void bannerLoadFailed(String screenName, String errorMessage);
        }
    }

    public interface InGameAd {
        interface IGADelegate {
            /**
             * The assets arrive as one string, whose layout is set by the code that fires the
             * event.
             */
            void igaAssetsReady(String screenName, String assets);

            void igaAssetsFailed(String screenName, String errorMessage);
        }
    }
}
