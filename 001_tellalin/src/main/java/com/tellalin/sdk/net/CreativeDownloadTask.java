/*
 * Fetches one URL as text with HttpUrlFetcher on a background thread and passes the result to the
 * Callback on the main thread.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import com.tellalin.vast.HttpUrlFetcher;

/**
 * Downloads a creative page as text.
 */
public class CreativeDownloadTask extends AsyncTask<Void, Void, String> {

    public interface Callback<T> {
        void onSuccess(T data);

        void onError(String err);
    }

    private final String url;
    private final Callback<String> callback;

    public CreativeDownloadTask(Context context, String url, Callback<String> callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        return new HttpUrlFetcher().fetch(url);
    }

    @Override
    protected void onPostExecute(String data) {
        // A null body and an empty body are both reported as an error, so onSuccess always
        // receives some text.
        if (data != null && !data.isEmpty()) {
            callback.onSuccess(data);
        } else {
            callback.onError("could not download the creative at " + url);
        }
    }
}
