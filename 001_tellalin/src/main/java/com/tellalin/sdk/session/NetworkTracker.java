/*
 * Wraps each call in a single TrackerEvent and posts it with its own TrackerPostTask. No failure
 * callback is given, so failures are only logged by that task.
 */
package com.tellalin.sdk.session;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.net.TrackerPostTask;

import java.util.Collections;

/**
 * Posts mediation and gratification events to the ad server's tracker.
 */
public final class NetworkTracker {

    /**
     * Gratifications are not tied to a network in the tracker.
     */
    private static final int NO_NETWORK = 0;

    private NetworkTracker() {
    }

    public static void trackEvent(Context context, String networkId, NetworkTrackerEvents event) {
        try {
            // Mediation events count one occurrence, hence the value 1. A network id that is not a
            // decimal int is logged and nothing is posted.
            post(context, new TrackerEvent(Integer.parseInt(networkId), event.getValue(), 1));
        } catch (NumberFormatException e) {
            Logger.printStackTrace("invalid network id: " + networkId, e);
        }
    }

    /**
     * The vc amount becomes the event's value, widened from float to double.
     */
    public static void trackGratification(Context context, float vc) {
        post(context, new TrackerEvent(NO_NETWORK, TellalinEvents.VIDEO_EVENT_GRATIFICATION.getValue(), vc));
    }

    private static void post(Context context, TrackerEvent event) {
        new TrackerPostTask(context, Collections.singletonList(event), null).execute();
    }
}
