/*
 * Opens the URL on a background thread and decodes the response into a Bitmap, which goes to the
 * Callback on the main thread. Every kind of failure collapses into one error message naming the
 * URL.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes an image; success carries the Bitmap.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

    public interface Callback {
        void onSuccess(Object result);

        void onError(String message);
    }

    private final String url;
    private final Callback callback;

    public ImageDownloadTask(Context context, String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // BitmapFactory answers null for data it cannot decode, and onPostExecute reports
                // that like a network failure.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            callback.onSuccess(bitmap);
        } else {
            callback.onError("could not download the image at " + url);
        }
    }
}
