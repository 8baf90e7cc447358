/*
 * Requests a URL with HttpUrlFetcher on a background thread and only logs whether it got a
 * response, tagged with the offer id. No caller hears the outcome.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.os.AsyncTask;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.vast.HttpUrlFetcher;

/**
 * Fires a tracker or click URL of an offer, following its redirects.
 */
public class RedirectTask extends AsyncTask<Void, Void, Boolean> {

    private final String url;
    private final String offerId;

    public RedirectTask(Context context, String url, String offerId) {
        this.url = url;
        this.offerId = offerId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Any non-null result counts as fired, an empty one included.
        return new HttpUrlFetcher().fetch(url) != null;
    }

    @Override
    protected void onPostExecute(Boolean fired) {
        Logger.d("offer " + offerId + (fired ? " fired " : " could not fire ") + url);
    }
}
