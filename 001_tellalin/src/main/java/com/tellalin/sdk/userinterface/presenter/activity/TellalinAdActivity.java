/*
 * Takes a config, campaign and network info handed over in static fields by show. onCreate then
 * picks one of three flows: a plain video framed by optional start and end cards, a VPAID page, or
 * an interstitial. A single root FrameLayout holds what is on screen; cards and web content are
 * swapped in by show(presenter, view), and the video runs as a fragment. Presenters and video
 * fragments call back into the activity, which reports each step to AdManager and finishes when
 * the ad closes.
 */
package com.tellalin.sdk.userinterface.presenter.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.userinterface.presenter.CardAction;
import com.tellalin.sdk.userinterface.presenter.CardPresenter;
import com.tellalin.sdk.userinterface.presenter.CardView;
import com.tellalin.sdk.userinterface.presenter.ImageCardPresenter;
import com.tellalin.sdk.userinterface.presenter.InterstitialCardPresenter;
import com.tellalin.sdk.userinterface.presenter.InterstitialPresenter;
import com.tellalin.sdk.userinterface.presenter.InterstitialView;
import com.tellalin.sdk.userinterface.presenter.VpaidPresenter;
import com.tellalin.sdk.userinterface.presenter.VpaidView;
import com.tellalin.sdk.userinterface.view.layout.TellalinImageLayout;
import com.tellalin.sdk.userinterface.view.layout.TellalinVPAIDLayout;
import com.tellalin.sdk.userinterface.view.player.BaseVideoFragment;
import com.tellalin.sdk.userinterface.view.player.VrVideoFragment;

/**
 * Shows one ad full screen, with its start and end cards, and reports what happens to AdManager.
 */
public class TellalinAdActivity extends Activity implements InterstitialView.InterstitialListener,
        CardView.CardListener, VpaidView.VpaidListener {

    /**
     * Written by show and read once in onCreate. A later show overwrites them, and a recreated
     * activity reads whatever they last held.
     */
    private static AdConfig nextConfig;
    private static AdCampaign nextCampaign;
    private static AdNetworkInfo nextNetworkInfo;

    private AdConfig adConfig;
    private AdCampaign adCampaign;
    private AdNetworkInfo adNetworkInfo;
    private FrameLayout root;
    /**
     * The presenter on screen, which receives back, pause and resume. It is null while the video
     * plays, so none of these are forwarded then.
     */
    private CardPresenter presenter;
    /**
     * 1 for the start card, 2 for the end card, 0 while the video plays; getCachedHtml and
     * onCardClosed decide by it.
     */
    private int cardType;
    /**
     * Set only when an image card is shown; onImageLoaded and showProgress use it.
     */
    private TellalinImageLayout imageLayout;
    /**
     * Set only in the VPAID flow; the load and show callbacks use it.
     */
    private TellalinVPAIDLayout vpaidLayout;
    /**
     * Hands the system's connectivity changes on to the SDK's local receivers.
     */
    private final BroadcastReceiver connectivityRelay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
        }
    };

    /**
     * Opens the activity for the ad of a config.
     */
    public static void show(Context context, AdConfig config, AdCampaign campaign, AdNetworkInfo info) {
        nextConfig = config;
        nextCampaign = campaign;
        nextNetworkInfo = info;
        context.startActivity(new Intent(context, TellalinAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adConfig = nextConfig;
        adCampaign = nextCampaign;
        adNetworkInfo = nextNetworkInfo;
        // Without a campaign there is nothing to show. Returning before root is set also tells
        // onDestroy that the receiver was never registered.
        if (adCampaign == null) {
            finish();
            return;
        }
        root = new FrameLayout(this);
        setContentView(root);
        registerReceiver(connectivityRelay, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // startVideo and onAdFinished address the fragment container by this id, so it must be set
        // before any branch runs.
        root.setId(View.generateViewId());
        if (adConfig.adFormat == AdFormat.VIDEO && !adCampaign.isVpaid()) {
            // A video whose campaign has no start card goes straight to the video.
            if (!showCard(1)) {
                startVideo();
            }
        } else if (adCampaign.isVpaid()) {
            VpaidPresenter vpaid = new VpaidPresenter(this, this);
            vpaidLayout = (TellalinVPAIDLayout) vpaid.createView(this);
            vpaidLayout.setVisibility(View.INVISIBLE);
            show(vpaid, vpaidLayout);
            vpaid.showAd();
        } else {
            InterstitialPresenter interstitial = new InterstitialPresenter(this, this);
            show(interstitial, interstitial.createView());
            interstitial.load();
        }
    }

    @Override
    protected void onDestroy() {
        if (root != null) {
            // root is non-null only when onCreate went on to register the receiver, so only a
            // registered receiver is unregistered.
            unregisterReceiver(connectivityRelay);
        }
        super.onDestroy();
    }

    public AdCampaign getAdCampaign() {
        return adCampaign;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * The HTML end card cached with the campaign, or null.
     */
    public String getCachedHtml() {
        // Answers by the current cardType, so during the video it asks the campaign for card type
        // 0.
        return adCampaign.getCachedCardHtml(cardType);
    }

    /**
     * Puts the card of the type (1 start, 2 end) on screen; false when the campaign has none.
     */
    public boolean showCard(int cardType) {
        AdCard card = adCampaign.getCard(cardType);
        if (card == null) {
            return false;
        }
        // Recorded before the card loads, since onCardClosed and getCachedHtml decide by it.
        this.cardType = cardType;
        if (card.isHtml()) {
            InterstitialCardPresenter cardPresenter = new InterstitialCardPresenter(this, cardType, this);
            show(cardPresenter, cardPresenter.createView());
            cardPresenter.load();
        } else {
            final ImageCardPresenter cardPresenter = new ImageCardPresenter(this, cardType == 1, this);
            imageLayout = (TellalinImageLayout) cardPresenter.createView();
            // The image and the close button share one listener, which forwards the tapped view to
            // the presenter.
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cardPresenter.onClick(view);
                }
            };
            imageLayout.findViewWithTag(TellalinImageLayout.TAG_IMAGE).setOnClickListener(click);
            imageLayout.findViewWithTag(TellalinImageLayout.TAG_CLOSE).setOnClickListener(click);
            show(cardPresenter, imageLayout);
            cardPresenter.loadCard();
        }
        return true;
    }

    private void startVideo() {
        // Clearing presenter and cardType marks the video phase: back is ignored and no timer
        // calls are forwarded.
        presenter = null;
        cardType = 0;
        root.removeAllViews();
        // commitNow attaches the fragment at once; a 360 campaign gets VrVideoFragment, any other
        // gets BaseVideoFragment.
        getFragmentManager().beginTransaction()
                .replace(root.getId(), adCampaign.is360Video() ? new VrVideoFragment() : new BaseVideoFragment())
                .commitNow();
    }

    public void onAdShown(CardAction.CardType adType) {
        AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
    }

    public void onAdCompleted(CardAction.CardType adType) {
        AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
        // Only rewarded configs pay out, with the campaign's vc, right after completion is
        // reported.
        if (adConfig.isRewarded) {
            onGratify();
        }
    }

    public void onAdSkipped(CardAction.CardType adType) {
        AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
    }

    public void onAdFailed(CardAction.CardType adType) {
        // A playback error ends the ad: it is reported as failed to show, and the activity
        // finishes without a close report.
        AdManager.getInstance().adFailedToShow(adConfig, "error playing the video");
        finish();
    }

    public void onAdClosed(CardAction.CardType adType) {
        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        finish();
    }

    /**
     * After a video that played to its end comes the end card, if the campaign has one; the ad
     * closes when that card does.
     */
    public void onAdFinished(CardAction.CardType adType, boolean dismissedByUi) {
        Fragment video = getFragmentManager().findFragmentById(root.getId());
        if (video != null) {
            getFragmentManager().beginTransaction().remove(video).commitNow();
        }
        // Example: a video watched to its end, with an end card in the campaign, shows card 2 and
        // waits for onCardClosed. A dismissedByUi of true, or no end card, goes straight to
        // adClosed and finish.
        if (dismissedByUi || !showCard(2)) {
            onAdClosed(adType);
        }
    }

    private void show(CardPresenter next, View view) {
        // The presenter switches together with the view, so back, pause and resume always reach
        // what is on screen.
        presenter = next;
        root.removeAllViews();
        root.addView(view);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap) {
        ((ImageView) imageLayout.findViewWithTag(TellalinImageLayout.TAG_IMAGE)).setImageBitmap(bitmap);
    }

    @Override
    public void showProgress(boolean show) {
        imageLayout.findViewWithTag(TellalinImageLayout.TAG_PROGRESS).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void load(String baseUrl, String html) {
        vpaidLayout.getWebViewVPAID().loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    public void load(String html) {
        load(null, html);
    }

    @Override
    public void show() {
        vpaidLayout.setVisibility(View.VISIBLE);
        // A VPAID ad counts as displayed when its layout is revealed, not when it is created.
        AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
    }

    /**
     * A VPAID ad has closed.
     */
    @Override
    public void onClosed() {
        // Reports the close only; finishing is left to onClose.
        AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
    }

    @Override
    public void onCardReady() {
        Logger.d("card ready");
    }

    /**
     * The start card of a video gives way to the video; any other card closes the ad.
     */
    @Override
    public void onCardClosed(boolean backPressed) {
        // Example: closing the start card (1) of a plain video starts the video. Closing card 2,
        // or any card when the format is not a plain video, reports adClosed and finishes.
        if (cardType == 1 && adConfig.adFormat == AdFormat.VIDEO && !adCampaign.isVpaid()) {
            startVideo();
        } else {
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            finish();
        }
    }

    /**
     * An interstitial or VPAID ad is closing; an interstitial has reported it already.
     */
    @Override
    public void onClose(boolean backPressed) {
        finish();
    }

    @Override
    public void onGratify() {
        AdManager.getInstance().adGratified(adConfig, adCampaign.getVc(), adNetworkInfo);
    }

    /**
     * Back is ignored while the video plays.
     */
    @Override
    public void onBackPressed() {
        // The system's own back handling is never invoked, so back never closes the activity by
        // itself.
        if (presenter != null) {
            presenter.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (presenter != null) {
            // Lets card presenters stop their timers while the activity is hidden; the default
            // implementation does nothing.
            presenter.pauseTimer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.resumeTimer();
        }
    }
}
