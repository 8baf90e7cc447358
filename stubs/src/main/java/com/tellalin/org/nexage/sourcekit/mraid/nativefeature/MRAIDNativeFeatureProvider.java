/*
 * Small working replacement of the MRAID kit (outside code): only the members the SDK calls.
 */
package com.tellalin.org.nexage.sourcekit.mraid.nativefeature;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Log;

import com.tellalin.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.time.OffsetDateTime;

/**
 * Carries out a creative's native feature requests with Android intents, and stores pictures
 * through the DownloadManager. A feature the manager does not support is ignored.
 */
public class MRAIDNativeFeatureProvider {

    private static final String TAG = "MRAIDNativeFeature";

    private final Context context;
    private final MRAIDNativeFeatureManager manager;

    public MRAIDNativeFeatureProvider(Context context, MRAIDNativeFeatureManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public void callTel(String url) {
        if (manager.isSupported("tel")) {
            start(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        }
    }

    public void sendSms(String url) {
        if (manager.isSupported("sms")) {
            start(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
        }
    }

    public void sendMail(String url) {
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    }

    public void openBrowser(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void playVideo(String url) {
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
    }

    public void playAudio(String url) {
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/*"));
    }

    public void openCamera() {
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /**
     * An intent: URL; the class name is not used, the intent's own target decides.
     */
    public void openIntent(String url, String className) {
        try {
            start(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (URISyntaxException e) {
            Log.e(TAG, "bad intent url " + url, e);
        }
    }

    /**
     * The W3C calendar event of MRAID: description, location, summary, and start and end as
     * ISO-8601 times.
     */
    public void createCalendarEvent(String eventJSON) {
        if (!manager.isSupported("calendar")) {
            return;
        }
        try {
            JSONObject event = new JSONObject(eventJSON);
            Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, event.optString("description"))
                    .putExtra(CalendarContract.Events.DESCRIPTION, event.optString("summary"))
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, event.optString("location"))
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, millis(event.getString("start")));
            if (event.has("end")) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, millis(event.getString("end")));
            }
            start(intent);
        } catch (JSONException | RuntimeException e) {
            Log.e(TAG, "bad calendar event " + eventJSON, e);
        }
    }

    public void storePicture(String url) {
        if (!manager.isSupported("storePicture")) {
            return;
        }
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    private static long millis(String isoTime) {
        return OffsetDateTime.parse(isoTime).toInstant().toEpochMilli();
    }

    private void start(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "nothing handles " + intent, e);
        }
    }
}
