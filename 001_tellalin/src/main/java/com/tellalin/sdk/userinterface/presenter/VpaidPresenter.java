/*
 * Presents a VPAID interstitial inside a TellalinVPAIDLayout web view, using the campaign,
 * configuration and network info read from the hosting TellalinAdActivity at construction. showAd
 * loads the creative through the view listener and shows it. The creative then calls back through
 * the "Android" JavaScript bridge to close or to claim a reward. Closing, from the bridge or the
 * back key, goes through closeOnUiThread, which notifies the listener and fires the close tracker.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.app.pokktsdk.exceptions.TellalinException;
import com.tellalin.app.pokktsdk.util.SdkUtils;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinVPAIDLayout;
import com.tellalin.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpaidPresenter extends BaseCardPresenter implements
        VpaidView.VpaidCallbacks {
    private AdCampaign adCampaign;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;
    private Context activityContext;
    private VpaidView.VpaidListener viewListener;
    /**
     * Maps an event description to that event's tracker URLs. The constructor replaces this map
     * with the campaign's, which may be null.
     */
    private Map<String, List<String>> trackers = new HashMap<>();

    public VpaidPresenter(Context context, VpaidView.VpaidListener callback) {
        super(context);
        this.activityContext = context;
        this.viewListener = callback;

        // The context must be a TellalinAdActivity; any other context throws ClassCastException
        // here.
        adCampaign = ((TellalinAdActivity) context).getAdCampaign();
        adConfig = ((TellalinAdActivity) context).getAdConfig();
        adNetworkInfo = ((TellalinAdActivity) context).getAdNetworkInfo();
        trackers = adCampaign.getTrackers();
    }

    @Override
    protected void onTimeout() {
    }

    @Override
    protected void onTimerTick(long tick) {
    }

    @Override
    public void onLoaded() {
    }

    @Override
    public void onError() {
    }

    public View createView(Context context) {
        TellalinVPAIDLayout layout = new TellalinVPAIDLayout(context);
        // The bridge is attached before the view is returned, so it exists before any creative is
        // loaded into it.
        layout.getWebViewVPAID().addJavascriptInterface(new VpaidJsBridge(
                context), "Android");
        return layout;
    }

    public void showAd() {
        // With a valid base URL, the creative is loaded relative to that URL using the
        // context-taking getter. Otherwise only the creative string is loaded.
        if (SdkUtils.isValidUrl(adCampaign.getInterstitialBaseUrl())) {
            viewListener.load(adCampaign.getInterstitialBaseUrl(),
                    adCampaign.getInterstitialCreative(activityContext));
        } else {
            viewListener.load(adCampaign.getInterstitialCreative());
        }
        viewListener.show();
    }

    public void onIntent(String intent) throws TellalinException {
        // Declares TellalinException, so callers must handle a failure in handleClick.
        handleClick(intent, CardAction.CardType.AD_TYPE_TELLALIN);
    }

    public void close(boolean backPressed) {
        closeOnUiThread(backPressed);
    }

    private void closeOnUiThread(final boolean backPressed) {
        ((TellalinAdActivity) activityContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The order is: onClose gets the back-pressed flag, the close tracker fires, then
                // onClosed runs.
                viewListener.onClose(backPressed);
                fireTracker(TellalinEvents.VIDEO_EVENT_CLOSE);
                viewListener.onClosed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        close(true);
    }

    private void fireTracker(TellalinEvents event) {
        // A null tracker map means no tracking. The event's description is the lookup key.
        if (trackers == null)
            return;
        fireUrls(trackers.get(event.getDescription()));
    }

    /**
     * Bridge methods run on a WebView background thread. closeInterstitial reaches the UI thread
     * through close, and the reward callback is posted explicitly.
     */
    class VpaidJsBridge {

        Context context;

        VpaidJsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void closeInterstitial() {
            Logger.i(" VPAIDActivity Closed");
            close(false);
        }

        @JavascriptInterface
        public void gratifyInterstitial() {
            Logger.i(" VPAIDActivity gratify");
            if (adConfig.isRewarded) {
                Logger.i("Interstitial is incentivised!");
                if (StringUtils.canGratify(
                        TellalinEvents.VIDEO_EVENT_GRATIFICATION, adCampaign)) {
                    Logger.i("finally, Interstitial vc is " + adCampaign.getVc()
                            + "! notify user...");
                    ((TellalinAdActivity) activityContext).runOnUiThread(viewListener::onGratify);
                    // This tracker fires on the bridge thread, possibly before the posted
                    // onGratify has run.
                    fireTracker(TellalinEvents.VIDEO_EVENT_GRATIFICATION);
                } else {
                    Logger.i("Not gratifying to user as there is no tracker. vc is "
                            + adCampaign.getVc());
                }
            } else {
                Logger.i("Interstitial is not incentivised!");
            }
        }

    }
}
