package com.tellalin.sdk.models.adcampaign;

import com.tellalin.vast.VastParser;

import java.util.List;
import java.util.Map;

/**
 * One ad as the ad server's VAST document gives it, with the local files it was cached to.
 */
public class AdCampaign {

    private final VastParser vast;
    /**
     * The branding image: the URL of the first image card.
     */
    public String imageUrl;
    /**
     * The cached media file of a video, or the cached page of an interstitial.
     */
    private String cachedPath;

    public AdCampaign(VastParser vast) {
        this.vast = vast;
        for (VastParser.CardAd card : vast.getCards()) {
            if (imageUrl == null && "image".equals(card.getCreativeType())) {
                imageUrl = card.getUrl();
            }
        }
    }

    public String getOfferId() {
        return vast.getAdId();
    }

    public double getVc() {
        return vast.getViewabilityCount();
    }

    /**
     * Tracker URLs keyed by event name.
     */
    public Map<String, List<String>> getTrackers() {
        return vast.getTrackers();
    }

    /**
     * The first playable media file, or null for a VPAID or interstitial ad.
     */
    public String getMediaUrl() {
        List<VastParser.MediaFile> files = vast.getMediaFiles();
        return files.isEmpty() ? null : files.get(0).getUrl();
    }

    /**
     * A JS VPAID ad with no playable media file: VastParser's page plays it, nothing is cached.
     */
    public boolean isVpaid() {
        return vast.hasJsVpaidNode() && vast.getMediaFiles().isEmpty();
    }

    public String getInterstitialBaseUrl() {
        return vast.getWebViewBaseUrl();
    }

    public String getCachedPath() {
        return cachedPath;
    }

    public void setCachedPath(String cachedPath) {
        this.cachedPath = cachedPath;
    }
}
