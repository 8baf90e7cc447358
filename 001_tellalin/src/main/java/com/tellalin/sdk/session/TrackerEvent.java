/*
 * Immutable tracker record. toJson renders it as an object with the keys networkId, event and
 * value, and TrackerPostTask collects these objects into its posted array.
 */
package com.tellalin.sdk.session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event posted to the ad server's tracker: which network, which event, and its value.
 */
public class TrackerEvent {

    private final int networkId;
    private final int eventType;
    private final double value;

    public TrackerEvent(int networkId, int eventType, double value) {
        this.networkId = networkId;
        this.eventType = eventType;
        this.value = value;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("networkId", networkId).put("event", eventType).put("value", value);
    }
}
