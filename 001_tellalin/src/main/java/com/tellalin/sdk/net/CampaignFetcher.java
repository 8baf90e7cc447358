/*
 * Builds the ad request URL for one AdConfig from the configured ad server and resolves it with
 * VastParser on a background thread. A parse with no error code is wrapped in an AdCampaign. The
 * campaign, or a stored failure cause, goes to the CampaignListener on the main thread in
 * onPostExecute.
 */
package com.tellalin.sdk.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.tellalin.app.pokktsdk.util.SdkSettings;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.vast.HttpUrlFetcher;
import com.tellalin.vast.VastParser;

import java.util.Locale;

/**
 * Asks the ad server for the VAST document of a config, at
 * {server}/vast/{screen}/{format}.xml, and follows it through its wrappers.
 */
public class CampaignFetcher extends AsyncTask<Void, Void, AdCampaign> {

    public interface CampaignListener<T> {
        void onCampaignReceived(T campaign);

        void onCampaignFailed(String cause);
    }

    private final Context context;
    private final AdNetwork network;
    private final AdConfig config;
    private final CampaignListener<AdCampaign> listener;
    /**
     * Written in doInBackground on each path that answers null, then read by onPostExecute.
     */
    private String failure;

    public CampaignFetcher(Context context, AdNetwork network, AdConfig config, CampaignListener<AdCampaign> listener) {
        this.context = context;
        this.network = network;
        this.config = config;
        this.listener = listener;
    }

    @Override
    protected AdCampaign doInBackground(Void... params) {
        String server = SdkSettings.getInstance(context).getAdServerUrl();
        if (server == null) {
            failure = "no ad server is set";
            return null;
        }
        String url = Uri.parse(server).buildUpon()
                .appendPath("vast").appendPath(config.screenName)
                .appendPath(config.adFormat.name().toLowerCase(Locale.ROOT) + ".xml")
                .appendQueryParameter("appId", AdManager.getInstance().getApplicationId())
                .appendQueryParameter("networkId", network.getAdNetworkInfo().getNetworkId())
                .appendQueryParameter("rewarded", String.valueOf(config.isRewarded))
                .appendQueryParameter("width", String.valueOf(config.sWidth))
                .appendQueryParameter("height", String.valueOf(config.sHeight))
                .build().toString();
        VastParser vast = new VastParser();
        vast.parse(url, new HttpUrlFetcher());
        // Any non-zero error code from the parser counts as failure and is reported together with
        // the full request URL, query included.
        if (vast.getErrorCode() != 0) {
            failure = "VAST error " + vast.getErrorCode() + " for " + url;
            return null;
        }
        return new AdCampaign(vast);
    }

    @Override
    protected void onPostExecute(AdCampaign campaign) {
        if (campaign != null) {
            listener.onCampaignReceived(campaign);
        } else {
            listener.onCampaignFailed(failure);
        }
    }
}
