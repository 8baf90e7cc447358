/*
 * Shows a card as HTML in an MRAID layout and maps the layout's events (loaded, shown, touched,
 * closed, intent) to card tracking and the listener. The constructors read the campaign, config
 * and network info from the hosting TellalinAdActivity. createView must run before load, because
 * load adds the script bridge to the layout and then fills it with cached HTML or the card
 * content. Once the layout reports loaded, showCard starts the timer and fires the view tracker.
 * dismiss closes the card at most once.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.utils.StringUtils;

/**
 * Represents a class for Interstitial card Presenter.
 */
public class InterstitialCardPresenter extends BaseCardPresenter implements InterstitialView.InterstitialCallbacks, MraidInterstitialPresenter.InterstitialCallback {

    /**
     * Static, so every instance shares one listener and each new presenter replaces it.
     */
    protected static InterstitialView.InterstitialListener callback;
    /**
     * Also static: the one-argument constructor uses whatever the last two-argument constructor
     * set, or 0 if none has run.
     */
    private static int cardType;
    protected AdCampaign adCampaign;
    protected AdConfig adConfig;
    protected AdNetworkInfo adNetworkInfo;
    protected MraidInterstitialPresenter layout;
    private AdCard card;
    /**
     * Set on the first dismiss and never cleared.
     */
    private boolean dismissed;

    public InterstitialCardPresenter(Context context, InterstitialView.InterstitialListener callback) {
        super(context);
        InterstitialCardPresenter.callback = callback;
        adCampaign = ((TellalinAdActivity) context).getAdCampaign();
        adConfig = ((TellalinAdActivity) context).getAdConfig();
        adNetworkInfo = ((TellalinAdActivity) context).getAdNetworkInfo();
    }

    public InterstitialCardPresenter(Context context, int inCardType, InterstitialView.InterstitialListener callback) {
        super(context);
        InterstitialCardPresenter.callback = callback;
        InterstitialCardPresenter.cardType = inCardType;
        adCampaign = ((TellalinAdActivity) context).getAdCampaign();
        adConfig = ((TellalinAdActivity) context).getAdConfig();
        adNetworkInfo = ((TellalinAdActivity) context).getAdNetworkInfo();
        // The card is loaded immediately here; the one-argument constructor leaves that to load().
        loadCard();
    }

    private void loadCard() {
        adCampaign = ((TellalinAdActivity) context).getAdCampaign();
        adConfig = ((TellalinAdActivity) context).getAdConfig();
        // The index is the static cardType, so it comes from whichever constructor last set it.
        card = adCampaign.getCard(cardType);
        if (card != null) {
            eventTrackers = card.getEventTrackers();
        }
    }

    @Override
    public View createView() {
        layout = new MraidInterstitialPresenter(context, true);
        layout.setCallback(this);
        return layout.getView();
    }

    @Override
    protected void onTimerTick(long millisUntilFinished) {

    }

    @Override
    protected void onTimeout() {
        dismiss();
    }

    @Override
    public void load() {
        // Covers the one-argument constructor, which did not load a card.
        if (card == null)
            loadCard();
        // The bridge is exposed to page script as "Android" before the page loads, since a page
        // sees only the interfaces added before it.
        layout.addBridge(new ScriptBridge(context), "Android");
        try {
            String htmlDataFromCache = ((TellalinAdActivity) context).getCachedHtml();
            // Cached HTML is preferred and counts as the end card fetch; without it the layout
            // loads the card content, and no fetch tracker fires.
            if (StringUtils.isNotEmpty(htmlDataFromCache)) {
                layout.initialize(htmlDataFromCache, adCampaign.getInterstitialBaseUrl());
                trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_FETCH);
            } else {
                layout.loadCreative(card.getContent(), adCampaign.getInterstitialBaseUrl());
            }
        } catch (Exception e) {
            Logger.printStackTrace(e.getMessage(), e);
            // Any failure, including a missing card or a context that is not a TellalinAdActivity,
            // closes the card.
            dismiss();
        }
    }

    /**
     * On Card Shown, starts the card timer and fires the view event
     */
    private void showCard() {
        if (card.getDuration() > 0) {
            // Duration is in seconds, so 10 becomes 10000 ms; zero or less starts no timer.
            this.timeRemaining = card.getDuration() * 1000L;
            startTimer(timeRemaining);
        }
        if (1 == card.getCardType()) {
            trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_VIEW);
        } else {
            trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW);
        }
        callback.onCardReady();
    }

    private void trackClick() {
        if (1 == card.getCardType()) {
            trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CLICK);
        } else {
            trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK);
        }
    }

    /**
     * Order: stop the timer, track the close, release and close the layout, then notify the
     * listener. A card closes once: releasing the layout reports it hidden, which calls here again.
     */
    public void dismiss() {
        if (dismissed)
            return;
        dismissed = true;
        stopTimer();
        // With no card there are no trackers, so the close tracker branch fires nothing.
        if (card != null && 1 == card.getCardType()) {
            trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CLOSE);
        } else {
            trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CLOSE);
        }
        layout.release();
        layout.close();
        callback.onCardClosed(false);
    }

    @Override
    public void pauseTimer() {
        if (timerRunning)
            stopTimer();
    }

    @Override
    public void resumeTimer() {
        if (timerRunning)
            startTimer(timeRemaining);
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onLoaded() {
        showCard();
    }

    @Override
    public void onShown() {
        // The display is reported to AdManager with the config and network info read from the
        // activity.
        AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
    }

    @Override
    public void onTouched() {
        trackClick();
    }

    @Override
    public void onClosed() {
        dismiss();
    }

    @Override
    public void onIntent(String target) {
        // Intents from the creative are opened by the layout with the card's base URL, not through
        // the base class click routing.
        layout.openIntent(target, card.getBaseUrl());
    }

    protected void trackEvent(TellalinEvents event) {
        if (eventTrackers == null) {
            return;
        }
        fireUrls(eventTrackers.get(event.getDescription()));
    }

    /**
     * Page script calls these methods on a WebView background thread, so closing is posted to the
     * UI thread before dismiss runs.
     */
    class ScriptBridge {
        Context context;

        ScriptBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void closeVideoActivity() {
            Logger.i("ImageCardViewer Closed");
            ((TellalinAdActivity) context).runOnUiThread(InterstitialCardPresenter.this::dismiss);
        }
    }
}
