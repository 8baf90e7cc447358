/*
 * Shows a start or end card as a single image, taken from a cache file when one exists and
 * downloaded otherwise. The constructor takes card 1 or 2 from the hosting activity's campaign
 * along with its tracking URLs. The public loadCard() then hands the image to the listener, and
 * onCardShown starts the card timer and fires the view tracker. A click on the image either adds a
 * calendar event or goes through the base class routing. The close button, back press, timeout,
 * calendar add and every load failure end in dismiss, which stops the timer, fires the close
 * tracker and tells the listener.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.tellalin.app.pokktsdk.util.CachePaths;
import com.tellalin.app.pokktsdk.util.SdkUtils;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.ImageDownloadTask;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinImageLayout;
import com.tellalin.sdk.utils.ResourceUtils;

import java.io.File;

/**
 * Represents a class for Image card Presenter.
 */
public class ImageCardPresenter extends BaseCardPresenter {
    /**
     * Null when the campaign has no card at the chosen index; dismiss tolerates that, and the
     * public loadCard() catches the resulting failure and dismisses.
     */
    private AdCard adCard;
    private CardView.CardListener listener;

    /**
     * context must be a TellalinAdActivity.
     */
    public ImageCardPresenter(Context context, boolean isStartCard, CardView.CardListener listener) {
        super(context);
        this.listener = listener;
        // Only the private loadCard(boolean) runs here; the public no-argument loadCard() that
        // shows the image is called separately.
        loadCard(isStartCard);
    }

    private void loadCard(boolean isStartCard) {
        AdCampaign adCampaign = ((TellalinAdActivity) context).getAdCampaign();
        // Same numbering as addToCalendar in the base class: true selects card 1, false card 2.
        if (isStartCard)
            adCard = adCampaign.getCard(1);
        else
            adCard = adCampaign.getCard(2);
        if (adCard != null) {
            eventTrackers = adCard.getEventTrackers();
        }
    }

    public View createView() {
        return new TellalinImageLayout(context);
    }

    public void loadCard() {
        try {
            String imageUrl = adCard.getContent();
            // The card is dismissed at once when it has no content URL or ResourceUtils reports
            // the resource unavailable.
            if (!SdkUtils.isNotEmpty(imageUrl) || !ResourceUtils.isAvailable(imageUrl)) {
                Logger.e("no image card is available!");
                dismiss();
                return;
            }
            String cachedImagePath = getCachedImagePath();
            // A non-empty path means the cache file exists, so the bitmap is decoded locally and
            // the card shown at once; otherwise a progress indicator covers the download.
            if (SdkUtils.isNotEmpty(cachedImagePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(cachedImagePath);
                listener.onImageLoaded(bitmap);
                onCardShown();
            } else {
                downloadImage(imageUrl);
                listener.showProgress(true);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e.getMessage(), e);
            dismiss();
        }
    }

    private String getCachedImagePath() {
        // Any failure, or a path with no file behind it, yields an empty path, which loadCard
        // treats as not cached.
        String zoneCachePath = CachePaths.getCachePath(AdManager.getInstance().getApplicationId());
        String imagePath = "";
        try {
            imagePath = adCard.getCachedImagePath(context.getApplicationContext(), zoneCachePath, ((TellalinAdActivity) context).getAdNetworkInfo());
            File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                imagePath = "";
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            imagePath = "";
        }
        return imagePath;
    }

    public void dismiss() {
        stopTimer();
        // Card type 1 is the start card; every other value is tracked as the end card. With no
        // card there are no trackers, and only the listener hears of the close.
        if (adCard != null && 1 == adCard.getCardType()) {
            trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CLOSE);
        } else {
            trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CLOSE);
        }
        listener.onCardClosed(false);
    }

    @Override
    protected void onTimerTick(long millisUntilFinished) {

    }

    @Override
    protected void onTimeout() {
        dismiss();
    }

    public CardAction.CardType getCardType() {
        CardAction.CardType cardType;
        // Type 1 maps to the start card and every other value to the end card, the same split the
        // trackers use.
        if (adCard.getCardType() == 1)
            cardType = CardAction.CardType.AD_TYPE_START_CARD;
        else
            cardType = CardAction.CardType.AD_TYPE_END_CARD;
        return cardType;
    }

    public void onClick(View view) {
        // The view's tag string decides the action; a tag matching neither case is ignored.
        String tag = (String) view.getTag();
        switch (tag) {
            case "tellalin_tag_img_view_ad":
                try {
                    // A card with a calendar event adds it, which also dismisses the card;
                    // otherwise its click URL is routed by scheme. The click tracker fires
                    // afterwards in both cases, so for a calendar card it fires after the close
                    // tracker.
                    if (adCard.getCalendarEvent() != null) {
                        addCalendarEvent();
                    } else {
                        handleClick(adCard.getClickUrl(), getCardType());
                    }
                    if (1 == adCard.getCardType()) {
                        trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CLICK);
                    } else {
                        trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK);
                    }
                } catch (Throwable e) {
                    Logger.printStackTrace(e.getMessage(), e);
                }
                break;
            case "tellalin_tag_img_btn_close":
                dismiss();
                break;
        }
    }

    private void addCalendarEvent() {
        try {
            // ACTION_ADD_CALENDAR does not read the target, so an empty one is passed.
            dispatchAction(CardAction.ActionType.ACTION_ADD_CALENDAR, "", getCardType());
            if (1 == adCard.getCardType()) {
                trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CALENDAR_ADDED);
            } else {
                trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CALENDAR_ADDED);
            }
            dismiss();
        } catch (Exception e) {
            Logger.printStackTrace(e.getMessage(), e);
        }
    }

    /**
     * On Card Shown, starts the card timer and fires the view event
     */
    private void onCardShown() {
        listener.showProgress(false);
        // Duration is in seconds: 15 becomes 15000 ms of countdown. Zero or less starts no timer,
        // so the card never times out.
        if (adCard.getDuration() > 0) {
            this.timeRemaining = adCard.getDuration() * 1000L;
            startTimer(timeRemaining);
        }
        if (1 == adCard.getCardType()) {
            trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_VIEW);
        } else {
            trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW);
        }
        listener.onCardReady();
    }

    private void downloadImage(String target) {
        // The download runs on the application context; success shows the bitmap and the card, and
        // an error dismisses it.
        new ImageDownloadTask(context.getApplicationContext(), target, new ImageDownloadTask.Callback() {
            public void onImageDownloaded(Bitmap bmp) {
                listener.showProgress(false);
                listener.onImageLoaded(bmp);
                onCardShown();
            }

            @Override
            public void onError(String message) {
                Logger.e(message);
                dismiss();
            }

            @Override
            public void onSuccess(Object result) {
                // Both success callbacks end in onImageDownloaded, so they share one route to
                // onCardShown.
                onImageDownloaded((Bitmap) result);
            }
        }).execute();
    }

    private void trackEvent(TellalinEvents event) {
        // A card without trackers fires nothing; an event missing from the map yields null, which
        // fireUrls skips.
        if (eventTrackers == null) {
            return;
        }
        fireUrls(eventTrackers.get(event.getDescription()));
    }

    @Override
    public void resumeTimer() {
        // Only a timer that has ticked is restarted, continuing from the last tick's
        // timeRemaining.
        if (timerRunning)
            startTimer(timeRemaining);
    }

    @Override
    public void pauseTimer() {
        // stopTimer leaves timeRemaining as is, so a later resume picks up from it.
        if (timerRunning)
            stopTimer();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }
}
