/*
 * String helpers for the SDK. They decide whether a campaign can report a rewarding event.
 */
package com.tellalin.sdk.utils;

import com.tellalin.app.pokktsdk.util.SdkUtils;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return SdkUtils.isNotEmpty(value);
    }

    /**
     * A reward is given only when the campaign has a tracker URL for the event to report it.
     */
    public static boolean canGratify(TellalinEvents event, AdCampaign campaign) {
        // Trackers are keyed by the event's description, so a campaign without that key gives
        // false.
        List<String> urls = campaign.getTrackers().get(event.getDescription());
        if (urls != null) {
            for (String url : urls) {
                // The first non-empty URL is enough, and empty entries are skipped.
                if (isNotEmpty(url)) {
                    return true;
                }
            }
        }
        return false;
    }
}
