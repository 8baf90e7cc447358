/*
 * Turns MRAID calendar JSON into the system calendar's insert-event screen.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import org.json.JSONObject;

import java.time.OffsetDateTime;

public final class IntentLauncher {

    private IntentLauncher() {
    }

    /**
     * Opens the calendar's new-event screen for an event given as MRAID calendar JSON:
     * description, summary, location, and start and end as ISO-8601 times.
     */
    public static void addCalendarEvent(Context context, JSONObject event) {
        // MRAID's description becomes the title and its summary becomes the event's notes. The
        // start is required: a missing start, or one without an offset such as Z or +02:00, makes
        // OffsetDateTime.parse throw.
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, event.optString("description"))
                .putExtra(CalendarContract.Events.DESCRIPTION, event.optString("summary"))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.optString("location"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                        OffsetDateTime.parse(event.optString("start")).toInstant().toEpochMilli());
        // The end is optional, and with no "end" key no end time is passed.
        if (event.has("end")) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                    OffsetDateTime.parse(event.optString("end")).toInstant().toEpochMilli());
        }
        // If no app handles ACTION_INSERT on calendar events, startActivity throws
        // ActivityNotFoundException.
        context.startActivity(intent);
    }
}
