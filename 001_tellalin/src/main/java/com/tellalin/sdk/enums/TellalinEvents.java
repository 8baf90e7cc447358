/*
 * Lists the ad events the SDK tracks. Each event pairs the numeric value sent in tracker events
 * with the key under which tracker maps hold its URLs.
 */
package com.tellalin.sdk.enums;

/**
 * Ad events: the value is the event's number in posted tracker events, the description the key
 * under which a campaign keeps the tracker URLs of the event.
 */
public enum TellalinEvents {
    VIDEO_EVENT_AD_AVAILABLE(1, "adAvailable"),
    VIDEO_EVENT_CREATIVE_VIEW(2, "creativeView"),
    /**
     * This key starts with a capital letter, unlike the others, and map lookups have to match it
     * exactly.
     */
    VIDEO_EVENT_VIEW_CLICK(3, "ClickTracking"),
    VIDEO_EVENT_CLOSE(4, "close"),
    VIDEO_EVENT_GRATIFICATION(5, "gratification"),
    /**
     * Start card events run from 6 to 9 and end card events from 10 to 13; AdCard chooses between
     * the view and click pairs by card type.
     */
    VIDEO_EVENT_START_CARD_VIEW(6, "startCardView"),
    VIDEO_EVENT_START_CARD_CLICK(7, "startCardClick"),
    VIDEO_EVENT_START_CARD_CLOSE(8, "startCardClose"),
    VIDEO_EVENT_START_CARD_CALENDAR_ADDED(9, "startCardCalendarAdded"),
    VIDEO_EVENT_END_CARD_VIEW(10, "endCardView"),
    VIDEO_EVENT_END_CARD_CLICK(11, "endCardClick"),
    VIDEO_EVENT_END_CARD_CLOSE(12, "endCardClose"),
    VIDEO_EVENT_END_CARD_CALENDAR_ADDED(13, "endCardCalendarAdded"),
    VIDEO_EVENT_END_CARD_FETCH(14, "endCardFetch");

    private final int value;
    private final String description;

    TellalinEvents(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
