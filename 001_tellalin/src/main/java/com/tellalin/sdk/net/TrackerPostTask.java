/*
 * Serializes a list of TrackerEvent into one JSON array and POSTs it to the configured ad server
 * on a background thread, tagged with the application id. The background step returns an error
 * string, or null on success. onPostExecute logs any error and passes it to the optional callback;
 * success is silent.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.tellalin.app.pokktsdk.util.SdkSettings;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.session.TrackerEvent;

import org.json.JSONArray;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Posts tracker events, as a JSON array, to the ad server's /tracker. The callback, when given,
 * hears of a failure.
 */
public class TrackerPostTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final List<TrackerEvent> events;
    /**
     * May be null, as NetworkTracker passes it; onPostExecute checks before use.
     */
    private final Callbacks.WithOnlyFailure<String> callback;

    public TrackerPostTask(Context context, List<TrackerEvent> events, Callbacks.WithOnlyFailure<String> callback) {
        this.context = context;
        this.events = events;
        this.callback = callback;
    }

    /**
     * Answers null when the events were taken, else the cause.
     */
    @Override
    protected String doInBackground(Void... params) {
        String server = SdkSettings.getInstance(context).getAdServerUrl();
        if (server == null) {
            return "no ad server is set";
        }
        HttpURLConnection connection = null;
        try {
            JSONArray body = new JSONArray();
            for (TrackerEvent event : events) {
                // toJson can throw JSONException, which the catch below turns into the returned
                // cause.
                body.put(event.toJson());
            }
            String url = Uri.parse(server).buildUpon().appendPath("tracker")
                    .appendQueryParameter("appId", AdManager.getInstance().getApplicationId()).build().toString();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body must be written and the stream closed before getResponseCode, which
            // completes the request and reads the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any 2xx status, such as 200 or 204, counts as taken; a 500 becomes the cause
            // "tracker answered HTTP 500".
            return status / 100 == 2 ? null : "tracker answered HTTP " + status;
        } catch (Exception e) {
            // Any exception, including a malformed server URL or a JSON failure, becomes its
            // string form as the cause.
            return String.valueOf(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (error != null) {
            Logger.e("tracker events not sent: " + error);
            if (callback != null) {
                callback.onFailure(error);
            }
        }
    }
}
