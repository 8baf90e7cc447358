/*
 * Maps each mediation outcome to the number that TrackerEvent posts in its event field.
 */
package com.tellalin.sdk.session;

/**
 * Mediation events of a network, with their number in posted tracker events.
 */
public enum NetworkTrackerEvents {
    MEDIATION_NETWORK_SUCCESS(101),
    MEDIATION_NETWORK_DEFAULTED(102);

    private final int value;

    NetworkTrackerEvents(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
