/*
 * Wraps a parsed VastParser document as one campaign and answers questions about its offer, media,
 * trackers, cards and VPAID status. It also remembers the local paths that caching stores.
 * TellalinAdNetwork fills cachedPath and the card paths while caching, and showing code later
 * reads them back as page text through getInterstitialCreative and getCachedCardHtml. The cards
 * and the branding image URL are derived once, in the constructor.
 */
package com.tellalin.sdk.models.adcampaign;

import com.tellalin.vast.VastParser;
import com.tellalin.vast.model.Hotspot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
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
    /**
     * Card type to the file caching saved that card in; a type missing here was not cached.
     */
    private final Map<Integer, String> cachedCardPaths = new HashMap<>();
    private final List<AdCard> cards = new ArrayList<>();

    public AdCampaign(VastParser vast) {
        this.vast = vast;
        // Cards keep their VAST order, so getCard returns the first card of each type. The first
        // card whose creative type is exactly "image" supplies imageUrl, whatever its card type.
        for (VastParser.CardAd card : vast.getCards()) {
            cards.add(new AdCard(card, vast.getAdId()));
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
        // An empty list gives null rather than an exception.
        return files.isEmpty() ? null : files.get(0).getUrl();
    }

    public boolean is360Video() {
        return vast.is360Video();
    }

    public List<Hotspot> getHotspots() {
        return vast.getHotspots();
    }

    /**
     * Milliseconds after which the video may be skipped; 0 when it may not.
     */
    public double getSkipOffset() {
        return vast.getSkipOffset();
    }

    public String getClickThrough() {
        return vast.getClickThrough();
    }

    public String getExtraActions() {
        return vast.getExtraActions();
    }

    public String getOverlayUrl() {
        return vast.getOverlayUrl();
    }

    public double getOverlayAspectRatio() {
        return vast.getOverlayAspectRatio();
    }

    /**
     * A JS VPAID ad with no playable media file: VastParser's page plays it, nothing is cached.
     */
    public boolean isVpaid() {
        // A JS VPAID node that comes with a media file still counts as an ad to download.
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

    /**
     * The first card of the type (1 start, 2 end), or null.
     */
    public AdCard getCard(int cardType) {
        // Stops at the first match, so a later card of the same type is never returned.
        for (AdCard card : cards) {
            if (card.getCardType() == cardType) {
                return card;
            }
        }
        return null;
    }

    /**
     * The page of an interstitial: VastParser's page for a VPAID ad, else the cached page.
     */
    public String getInterstitialCreative() {
        // The VPAID page is built without the https preference; if the cached page cannot be read,
        // the result is null.
        return isVpaid() ? vast.getHtml(false, true, null) : read(cachedPath);
    }

    /**
     * VastParser's VPAID page, preferring https content when the page's base URL is https.
     */
    public String getInterstitialCreative(Context context) {
        return vast.getHtml(getInterstitialBaseUrl().startsWith("https"), true, null);
    }

    /**
     * The HTML card of the type as cached with the campaign, or null.
     */
    public String getCachedCardHtml(int cardType) {
        // A type that was never cached maps to null, and read passes that null through.
        return read(cachedCardPaths.get(cardType));
    }

    public void setCachedCardPath(int cardType, String path) {
        cachedCardPaths.put(cardType, path);
    }

    private static String read(String path) {
        try {
            // Reads the whole file as UTF-8; a missing or unreadable file gives null instead of an
            // exception, so callers must handle null.
            return path == null ? null : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
