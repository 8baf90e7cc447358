/*
 * Presents an HTML interstitial and exposes an "Android" JavaScript bridge so the creative can
 * close itself or ask for a reward. load hands the campaign's creative and base URL to the shared
 * layout. Layout callbacks become tracker events for creative view, click and close. Both the back
 * key and dismiss end in closeActivity, which tells AdManager and the listener that the ad closed.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.utils.StringUtils;

public class InterstitialPresenter extends InterstitialCardPresenter {

    public InterstitialPresenter(Context context, InterstitialView.InterstitialListener callback) {
        super(context, callback);
        // The campaign's trackers are stored here so that trackEvent can fire the URLs for each
        // event.
        super.eventTrackers = adCampaign.getTrackers();
    }

    @Override
    public void load() {
        layout.initialize(adCampaign.getInterstitialCreative(), adCampaign.getInterstitialBaseUrl());
        // "Android" is the global name the creative's script uses to reach the bridge, for example
        // Android.closeInterstitial().
        layout.addBridge(new InterstitialJsBridge(context), "Android");
    }

    @Override
    public void onLoaded() {
        trackEvent(TellalinEvents.VIDEO_EVENT_CREATIVE_VIEW);
    }

    @Override
    public void onTouched() {
        trackEvent(TellalinEvents.VIDEO_EVENT_VIEW_CLICK);
    }

    @Override
    public void onIntent(String intent) {
        layout.openIntent(intent, null);
    }

    @Override
    public void dismiss() {
        closeActivity(false);
    }

    public void closeActivity(final boolean backPressed) {
        // The context must be a TellalinAdActivity; any other context throws ClassCastException
        // here.
        TellalinAdActivity activity = (TellalinAdActivity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                trackEvent(TellalinEvents.VIDEO_EVENT_CLOSE);
                callback.onClose(backPressed);
            }
        });
        // When called on the UI thread, the Runnable above runs at once, before layout.close().
        // From any other thread it is queued, so layout.close() may run first.
        layout.close();
    }

    @Override
    public void onBackPressed() {
        closeActivity(true);
    }

    /**
     * JavaScript interface methods run on a WebView background thread, not the UI thread, which is
     * why layout and listener calls here are posted through runOnUiThread.
     */
    class InterstitialJsBridge {

        Context context;

        InterstitialJsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void closeInterstitial() {
            Logger.i(" TellalinInterstitialActivity Closed");
            ((TellalinAdActivity) context).runOnUiThread(layout::release);
        }

        @JavascriptInterface
        public void gratifyInterstitial() {
            Logger.i(" TellalinInterstitialActivity gratify");
            // The reward is given only when the placement is rewarded and canGratify accepts the
            // campaign. In every case the layout is released afterwards.
            if (adConfig.isRewarded) {
                Logger.i("Interstitial is incentivised!");
                if (StringUtils.canGratify(TellalinEvents.VIDEO_EVENT_GRATIFICATION, adCampaign)) {
                    Logger.i("finally, Interstitial vc is " + adCampaign.getVc() + "! notify user...");
                    trackEvent(TellalinEvents.VIDEO_EVENT_GRATIFICATION);
                    ((TellalinAdActivity) context).runOnUiThread(callback::onGratify);
                } else {
                    Logger.i("Not gratifying to user as there is no tracker. vc is " + adCampaign.getVc());
                }
            } else {
                Logger.i("Interstitial is not incentivised!");
            }
            ((TellalinAdActivity) context).runOnUiThread(layout::release);
        }

    }
}
