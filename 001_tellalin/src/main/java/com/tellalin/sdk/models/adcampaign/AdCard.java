/*
 * Wraps one VAST card of a campaign: it derives the card type from the card's id and builds the
 * tracker map that showing code reads, adding the card's view and click trackers under the start
 * or end card event keys. It also supplies the names and paths under which TellalinAdNetwork
 * caches the card, and it parses a calendar event from the card's custom data.
 */
package com.tellalin.sdk.models.adcampaign;

import android.content.Context;

import com.tellalin.app.pokktsdk.util.CachePaths;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.vast.VastParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A start or end card of a campaign: an image or an HTML page shown for a number of seconds.
 * A card whose id is "start" is the start card (type 1); any other is the end card (type 2).
 */
public class AdCard {

    private final VastParser.CardAd card;
    private final String offerId;
    private final int cardType;
    private final Map<String, List<String>> eventTrackers = new HashMap<>();

    public AdCard(VastParser.CardAd card, String offerId) {
        this.card = card;
        this.offerId = offerId;
        // The id test ignores case, so "START" and "Start" both give type 1; a null id gives type
        // 2.
        this.cardType = "start".equalsIgnoreCase(card.getId()) ? 1 : 2;
        eventTrackers.putAll(card.getTrackers());
        // Put after putAll, so these lists replace any entry the card's own trackers had under the
        // same key, such as startCardView.
        eventTrackers.put((cardType == 1 ? TellalinEvents.VIDEO_EVENT_START_CARD_VIEW
                : TellalinEvents.VIDEO_EVENT_END_CARD_VIEW).getDescription(), card.getViewTrackings());
        eventTrackers.put((cardType == 1 ? TellalinEvents.VIDEO_EVENT_START_CARD_CLICK
                : TellalinEvents.VIDEO_EVENT_END_CARD_CLICK).getDescription(), card.getClickTrackings());
    }

    public int getCardType() {
        return cardType;
    }

    public boolean isHtml() {
        // The creative type must be exactly "html"; any other value is treated as an image card.
        return "html".equals(card.getCreativeType());
    }

    /**
     * The URL of the card's image or page.
     */
    public String getContent() {
        return card.getUrl();
    }

    /**
     * Where a click on the card leads.
     */
    public String getClickUrl() {
        return card.getClickThrough();
    }

    /**
     * The name caching gives the card's image.
     */
    public String getCacheFileName() {
        return CachePaths.getFileName(offerId, card.getUrl());
    }

    /**
     * Where caching put the card's image, in the zone's cache folder.
     */
    public String getCachedImagePath(Context context, String zoneCachePath, AdNetworkInfo info) {
        // Rebuilds the path that caching used: the files folder, then the zone path, then the
        // offer-prefixed name, for example files/.Tellalin/app/42-card.png.
        return new File(new File(context.getFilesDir(), zoneCachePath), getCacheFileName()).getPath();
    }

    /**
     * The page's URL, against which its relative links resolve.
     */
    public String getBaseUrl() {
        return card.getUrl();
    }

    /**
     * Seconds the card stays up; 0 keeps it until closed.
     */
    public int getDuration() {
        // Fractions are dropped: a duration of 5.9 seconds gives 5.
        return (int) card.getDuration().toSeconds();
    }

    /**
     * Tracker URLs keyed by event description: the card's own tracking events, its view trackers
     * under the card's view event and its click trackers under its click event.
     */
    public Map<String, List<String>> getEventTrackers() {
        return eventTrackers;
    }

    /**
     * The calendar event that the card's custom data holds as MRAID calendar JSON, or null.
     */
    public JSONObject getCalendarEvent() {
        try {
            // Empty custom data gives null without parsing, and text that is not a JSON object
            // also gives null.
            return card.getCustomData().isEmpty() ? null : new JSONObject(card.getCustomData());
        } catch (JSONException e) {
            return null;
        }
    }
}
