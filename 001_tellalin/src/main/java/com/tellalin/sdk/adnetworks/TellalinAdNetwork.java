/*
 * Caches one campaign per AdConfig and shows it. cacheAd fetches a campaign with CampaignFetcher,
 * downloads its main file (the video media, the branding image or the interstitial page) with
 * AssetDownloader, and then tries the start card and the end card in turn; only after that does it
 * store the campaign and report success. Two concurrent maps hold the shared state: campaigns for
 * finished work, and pending for the request in flight, whose token lets a late or superseded
 * result be ignored. showAd and checkAdAvailability reuse a valid cached campaign or cache one
 * first, and adClosed forgets both entries so the next request starts fresh.
 */
package com.tellalin.sdk.adnetworks;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.CachePaths;
import com.tellalin.app.pokktsdk.util.SdkUtils;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.AssetDownloader;
import com.tellalin.sdk.net.CampaignFetcher;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's own network: it fetches campaigns from the ad server that SdkSettings names, caches
 * their media in the app's files folder, and shows them in TellalinAdActivity.
 */
public class TellalinAdNetwork extends AdNetwork {

    private final AdNetworkInfo info = new AdNetworkInfo("Tellalin", "1", 1);
    /**
     * Keyed by AdConfig equality, so configs that differ only in size share one campaign.
     */
    private final Map<AdConfig, AdCampaign> campaigns = new ConcurrentHashMap<>();
    /**
     * The request in flight for each config; a result whose request is no longer here is dropped.
     */
    private final Map<AdConfig, Object> pending = new ConcurrentHashMap<>();

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return info;
    }

    @Override
    public boolean isInitialised() {
        // Ready once AdManager has a context; this network sets nothing else up.
        return AdManager.getInstance().getApplicationContext() != null;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Any config with a format is accepted; a null format is the only refusal.
        return adConfig.adFormat != null;
    }

    /**
     * Success carries the seconds that fetching and caching took.
     */
    @Override
    public void cacheAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callback) {
        // A fresh token for each call. A second cacheAd for an equal config replaces the token, so
        // the first call's results fail the identity checks below and are dropped, with neither of
        // its callbacks called.
        final Object request = new Object();
        pending.put(adConfig, request);
        final long started = System.currentTimeMillis();
        final Context context = AdManager.getInstance().getApplicationContext();
        new CampaignFetcher(context, this, adConfig, new CampaignFetcher.CampaignListener<AdCampaign>() {
            @Override
            public void onCampaignReceived(final AdCampaign campaign) {
                // Identity check on the token: after a timeout or a newer request, the campaign is
                // ignored and nothing is reported.
                if (pending.get(adConfig) != request) {
                    return;
                }
                // A VPAID ad has no file to download, so it is stored at once, without cards.
                if (campaign.isVpaid()) {
                    done(campaign);
                    return;
                }
                // Chooses the file to cache by format: for VIDEO the first media file, for
                // BRANDING the first image card, for INTERSTITIAL the page's base URL.
                String url = adConfig.adFormat == AdFormat.VIDEO ? campaign.getMediaUrl()
                        : adConfig.adFormat == AdFormat.BRANDING ? campaign.imageUrl : campaign.getInterstitialBaseUrl();
                // A null or non-http URL, such as a VIDEO campaign with no media file, fails the
                // request before any download starts.
                if (!SdkUtils.isValidUrl(url)) {
                    pending.remove(adConfig);
                    callback.onFailure("campaign " + campaign.getOfferId() + " has nothing to show");
                    return;
                }
                // An interstitial page is saved under the offer id plus .html, for example
                // 42.html; any other file keeps its URL name behind the offer id, for example
                // 42-ad.mp4.
                String fileName = adConfig.adFormat == AdFormat.INTERSTITIAL ? campaign.getOfferId() + ".html"
                        : CachePaths.getFileName(campaign.getOfferId(), url);
                download(context, url, fileName, new Callbacks.WithSuccessAndFailure<String, String>() {
                    @Override
                    public void onSuccess(String path) {
                        // The path is set before the cards are tried, so verifyCampaignForAdConfig
                        // finds the file once done has stored the campaign.
                        campaign.setCachedPath(path);
                        cacheCards(campaign, 1);
                    }

                    @Override
                    public void onFailure(String cause) {
                        // The conditional remove checks the token and clears it in one step, so
                        // only a request that is still current reports the failure.
                        if (pending.remove(adConfig, request)) {
                            callback.onFailure(cause);
                        }
                    }
                });
            }

            /**
             * Cards are cached too when they can be (HTML pages and images, start card then end
             * card); a card that is not cached downloads when shown.
             */
            private void cacheCards(final AdCampaign campaign, final int cardType) {
                // Card types run 1 and then 2; once past 2, every card has been tried and the
                // campaign is complete.
                if (cardType > 2) {
                    done(campaign);
                    return;
                }
                final AdCard card = campaign.getCard(cardType);
                // A missing card, or one without a network URL, is skipped rather than failed.
                if (card == null || !SdkUtils.isValidUrl(card.getContent())) {
                    cacheCards(campaign, cardType + 1);
                    return;
                }
                // An HTML card gets a name per offer and type, for example 42-card2.html; an image
                // card uses AdCard's cache name, which AdCard.getCachedImagePath later rebuilds to
                // find the file.
                String fileName = card.isHtml() ? campaign.getOfferId() + "-card" + cardType + ".html"
                        : card.getCacheFileName();
                download(context, card.getContent(), fileName, new Callbacks.WithSuccessAndFailure<String, String>() {
                    @Override
                    public void onSuccess(String path) {
                        campaign.setCachedCardPath(cardType, path);
                        cacheCards(campaign, cardType + 1);
                    }

                    @Override
                    public void onFailure(String cause) {
                        // A card that fails to download does not fail the ad; caching moves on to
                        // the next type.
                        cacheCards(campaign, cardType + 1);
                    }
                });
            }

            private void done(AdCampaign campaign) {
                // Stores and reports only if this request is still pending; a timed-out or
                // replaced request leaves campaigns untouched.
                if (pending.remove(adConfig, request)) {
                    campaigns.put(adConfig, campaign);
                    // The success value is elapsed time in seconds as a double: 2500 ms of
                    // fetching and downloading gives 2.5.
                    callback.onSuccess((System.currentTimeMillis() - started) / 1000.0);
                }
            }

            @Override
            public void onCampaignFailed(String cause) {
                if (pending.remove(adConfig, request)) {
                    callback.onFailure(cause);
                }
            }
        }).execute();
    }

    private static void download(Context context, String url, String fileName,
                                 final Callbacks.WithSuccessAndFailure<String, String> callback) {
        // Every file goes into the application id's cache folder from CachePaths. Progress reports
        // are ignored, and the result goes straight to the caller's callback.
        new AssetDownloader(context, url, fileName, CachePaths.getCachePath(AdManager.getInstance().getApplicationId()),
                new AssetDownloader.DownloadListener<String>() {
                    @Override
                    public void onProgress(double percentage) {
                    }

                    @Override
                    public void onDownloadSuccess(String path) {
                        callback.onSuccess(path);
                    }

                    @Override
                    public void onDownloadFailed(String cause) {
                        callback.onFailure(cause);
                    }
                }).execute();
    }

    /**
     * Shows the cached ad in TellalinAdActivity, fetching and caching it first when there is none.
     */
    @Override
    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> callback) {
        // When the check fails, the ad is cached first and showAd runs again, this time finding
        // the stored campaign.
        if (verifyCampaignForAdConfig(adConfig, false)) {
            TellalinAdActivity.show(AdManager.getInstance().getApplicationContext(), adConfig, campaigns.get(adConfig), info);
            return;
        }
        cacheAd(adConfig, new Callbacks.WithSuccessAndFailure<Double, String>() {
            @Override
            public void onSuccess(Double seconds) {
                showAd(adConfig, callback);
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * An ad that is not cached yet is cached now, so that an available ad can be shown at once.
     */
    @Override
    public void checkAdAvailability(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        if (verifyCampaignForAdConfig(adConfig, false)) {
            callback.onSuccess(campaigns.get(adConfig));
            return;
        }
        cacheAd(adConfig, new Callbacks.WithSuccessAndFailure<Double, String>() {
            @Override
            public void onSuccess(Double seconds) {
                // After caching, campaigns.get reads the entry that done stored just before it
                // called success.
                callback.onSuccess(campaigns.get(adConfig));
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * A cached ad is valid while its campaign is held and its cached file, if it needs one, is
     * still on disk.
     */
    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean forCaching) {
        // A VPAID campaign needs no file; any other campaign is valid only while its cached path
        // names an existing regular file, so a cache folder cleared by the system makes the ad
        // invalid.
        AdCampaign campaign = campaigns.get(adConfig);
        if (campaign == null) {
            return false;
        }
        return campaign.isVpaid() || (campaign.getCachedPath() != null && new File(campaign.getCachedPath()).isFile());
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        AdCampaign campaign = campaigns.get(adConfig);
        // Returns 0 when nothing is cached for the config.
        return campaign == null ? 0 : campaign.getVc();
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Clearing the pending entry makes every later result of that request fail its token
        // check, so a late campaign is neither stored nor reported.
        pending.remove(adConfig);
    }

    @Override
    public void adClosed(AdConfig adConfig) {
        // Both maps are cleared so the next cacheAd or showAd fetches a fresh campaign; the cached
        // files themselves stay on disk.
        pending.remove(adConfig);
        campaigns.remove(adConfig);
    }
}
