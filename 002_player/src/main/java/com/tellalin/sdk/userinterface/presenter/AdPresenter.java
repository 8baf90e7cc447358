/*
 * The fragment sets the video on each new surface, and on its first prepare this presenter fires
 * the opening trackers, adds the extra buttons and the overlay, then plays. Later prepares only
 * play. While progress tracking runs, a handler tick every 250 ms updates the progress texts,
 * fires quartiles once and shows the skip button at the offset. The video's end, its failure or a
 * skip ends the ad through the view. All state lives on the main thread: shown, muted, the
 * quartiles already fired and the hotspot flags.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.tellalin.app.pokktsdk.util.SdkSettings;
import com.tellalin.app.pokktsdk.util.SdkUtils;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.ImageDownloadTask;
import com.tellalin.sdk.net.RedirectTask;
import com.tellalin.sdk.userinterface.model.HotspotData;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.vast.model.Hotspot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Drives a video ad's fragment from its campaign: it plays the cached media file, moves the
 * progress and skip texts, fires the VAST trackers, handles mute, skip, click-through, the info
 * pop-up and its report, the MRAID overlay and the hotspots of a 360 video, and tells the
 * activity how the ad went.
 */
public class AdPresenter {

    /**
     * Quartile i fires once position reaches (i + 1) quarters of the duration.
     */
    private static final String[] QUARTILES = {"firstQuartile", "midpoint", "thirdQuartile"};

    /**
     * The constructor casts the context, so any context other than TellalinAdActivity throws
     * ClassCastException.
     */
    private final TellalinAdActivity activity;
    private final AdContract.PlayerView view;
    private final AdCampaign campaign;
    private final AdConfig config;
    /**
     * Main looper, so progress ticks and the view calls they make run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * add returns false for an event already fired, which keeps quartiles to one shot each however
     * many ticks pass.
     */
    private final Set<String> firedOnce = new HashSet<>();
    /**
     * Keeps the impression and start trackers, and the extra buttons, to the first prepare.
     */
    private boolean shown;
    /**
     * Kept across surfaces, and refresh shows it again on the icon.
     */
    private boolean muted;
    private boolean hotspotsAdded;
    /**
     * Set when a tap hit a 360 hotspot, so that the same tap does not open the click-through too.
     */
    private boolean hotspotHit;

    /**
     * Reposts itself every 250 ms until removeCallbacks stops it.
     */
    private final Runnable progressTracker = new Runnable() {
        @Override
        public void run() {
            trackProgress(view.getCurrentPosition(), view.getDuration());
            handler.postDelayed(this, 250);
        }
    };

    public AdPresenter(Context context, AdContract.PlayerView view) {
        this.activity = (TellalinAdActivity) context;
        this.view = view;
        this.campaign = activity.getAdCampaign();
        this.config = activity.getAdConfig();
    }

    public View getLayoutView() {
        // The layout is built for a 360 or a flat video. The info pop-up gets the media URL, so a
        // report names this video.
        TellalinVideoLayout layout = new TellalinVideoLayout(activity, campaign.is360Video());
        layout.getTellalinInfoPopupView().setReportedUrl(campaign.getMediaUrl(), "video");
        return layout;
    }

    public String getBrandingText() {
        return "Ad";
    }

    /**
     * A new surface has a new player: it gets the cached video again.
     */
    public void onSurfaceCreated() {
        refresh();
        // The idle text stays until onPlayerPrepared hides it.
        view.showIdleText("Loading the video...");
        view.setTagVisibility("tellalin_tag_device_idle", View.VISIBLE);
        try {
            view.setVideoUri(Uri.fromFile(new File(campaign.getCachedPath())));
        } catch (IOException e) {
            // An unreadable cached file ends the ad as failed.
            Logger.printStackTrace("cannot play the cached video", e);
            onVideoError();
        }
    }

    public void retryLoad() {
        onSurfaceCreated();
    }

    public void prepareForVrVideo() {
        if (hotspotsAdded) {
            return;
        }
        // Set before any download starts, so a second call during downloads adds nothing twice.
        hotspotsAdded = true;
        for (final Hotspot hotspot : campaign.getHotspots()) {
            // Each icon downloads on its own, and each hotspot is added when its own download
            // ends.
            new ImageDownloadTask(activity, hotspot.getIconUrl(), new ImageDownloadTask.Callback() {
                @Override
                public void onSuccess(Object result) {
                    addHotspot(hotspot, (Bitmap) result);
                }

                @Override
                public void onError(String message) {
                    // A failed icon becomes a 16x16 yellow square, so the hotspot still shows and
                    // can be tapped.
                    Bitmap placeholder = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
                    placeholder.eraseColor(Color.YELLOW);
                    addHotspot(hotspot, placeholder);
                }
            }).execute();
        }
    }

    private void addHotspot(Hotspot hotspot, Bitmap icon) {
        // The click URL travels as the hotspot's text, and the look-at is always 0, 0.
        view.addHotspot(new HotspotData(hotspot.getPixelX(), hotspot.getPixelY(), 0, 0, hotspot.getClickUrl(), icon));
    }

    public void onHotspotClicked(String url) {
        hotspotHit = true;
        open(url);
    }

    public void onPlayerPrepared() {
        // Runs on every prepare, including the one after a new surface.
        view.setTagVisibility("tellalin_tag_device_idle", View.GONE);
        if (!shown) {
            shown = true;
            view.onAdShown();
            // Trackers fire in this order: Impression, creativeView, start.
            fire("Impression");
            fire("creativeView");
            fire("start");
            if (config.isRewarded) {
                view.setTagText("tellalin_tag_incent_text", "Watch the whole video to earn " + campaign.getVc());
            }
            addExtraActions();
            if (SdkUtils.isValidUrl(campaign.getOverlayUrl())) {
                view.setMraidContent(campaign.getOverlayUrl(), String.valueOf(campaign.getOverlayAspectRatio()));
            }
        }
        view.play();
    }

    /**
     * The campaign's extra actions: a JSON array of {"label", "url"}, each shown as a button.
     */
    private void addExtraActions() {
        try {
            // Text that is not a JSON array, or an entry without "url" or "label", ends the loop.
            // Buttons already added stay.
            JSONArray actions = new JSONArray(campaign.getExtraActions());
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                final String url = action.getString("url");
                Button button = new Button(activity);
                button.setText(action.getString("label"));
                button.setOnClickListener(v -> open(url));
                view.addActionView(button);
            }
        } catch (JSONException e) {
            Logger.d("no extra actions");
        }
        // The container shows only if some button exists.
        view.setTagVisibility("tellalin_tag_extra_actions", view.hasActionViews() ? View.VISIBLE : View.GONE);
    }

    public void startProgressTracking(long remainingMillis) {
        // Removing first means repeated calls never run two loops at double rate.
        handler.removeCallbacks(progressTracker);
        handler.post(progressTracker);
    }

    public void stopProgressTracking() {
        handler.removeCallbacks(progressTracker);
    }

    private void trackProgress(int position, int duration) {
        // Before the player knows its length, the duration is 0 or less and nothing is updated.
        if (duration <= 0) {
            return;
        }
        view.setTagText("tellalin_tag_video_progress_bar", String.valueOf(100f * position / duration));
        // Remaining seconds round up. Example: duration 20000 and position 5000 give a progress of
        // "25.0" and (15000 + 999) / 1000 = 15.
        view.setTagText("tellalin_tag_tv_total_duration", String.valueOf((duration - position + 999) / 1000));
        for (int i = 0; i < QUARTILES.length; i++) {
            // The product is taken in long so large values do not overflow int. With 5000 * 4 >=
            // 20000 * 1, firstQuartile fires.
            if (position * 4L >= duration * (i + 1L) && firedOnce.add(QUARTILES[i])) {
                fire(QUARTILES[i]);
            }
        }
        double skipOffset = campaign.getSkipOffset();
        // An offset of 0 or less makes the ad unskippable: the countdown is hidden and the button
        // never appears.
        if (skipOffset <= 0) {
            view.setTagVisibility("tellalin_tag_skip_text", View.GONE);
        } else if (position >= skipOffset) {
            view.setTagVisibility("tellalin_tag_skip_text", View.GONE);
            view.setTagVisibility("tellalin_tag_skip_button", View.VISIBLE);
        } else {
            // The offset is in milliseconds. Example: offset 5000 at position 2300 shows "Skip in
            // 3s".
            view.setTagText("tellalin_tag_skip_text", "Skip in " + (int) Math.ceil((skipOffset - position) / 1000) + "s");
        }
    }

    public void onBufferingUpdate(int percent) {
        // The buffering spinner shows until the buffer reaches 100 percent.
        view.setTagVisibility("tellalin_tag_buffer_progress_bar", percent < 100 ? View.VISIBLE : View.GONE);
    }

    public void onInfo(int infoType) {
        if (infoType == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            view.setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        } else if (infoType == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            view.setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
    }

    public void onViewClicked(View v) {
        // A view without a tag gives "null" and falls through to default.
        switch (String.valueOf(v.getTag())) {
            case "tellalin_tag_skip_button":
                // The offset is checked again, so a tap that arrives before the offset does
                // nothing.
                if (campaign.getSkipOffset() > 0 && view.getCurrentPosition() >= campaign.getSkipOffset()) {
                    stopProgressTracking();
                    fire("skip");
                    view.onAdSkipped();
                    view.onAdFinished(true);
                }
                break;
            case "tellalin_tag_mute_button":
                muted = !muted;
                // Volume is 0 or full on both channels, and each toggle fires mute or unmute.
                view.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                view.setMuteIcon(muted);
                fire(muted ? "mute" : "unmute");
                break;
            case "tellalin_tag_trigger_info_button":
                // An open pop-up keeps the video paused, and onResume does not restart it.
                if (view.isInfoPopupVisible()) {
                    view.setTagVisibility("tellalin_tag_info_pop_up", View.GONE);
                    view.play();
                } else {
                    view.pause();
                    view.setTagVisibility("tellalin_tag_info_pop_up", View.VISIBLE);
                }
                break;
            case "tellalin_tag_player_container_ad":
                // Swallows the one container tap that followed a hotspot tap.
                if (hotspotHit) {
                    hotspotHit = false;
                } else if (SdkUtils.isValidUrl(campaign.getClickThrough())) {
                    // The click tracker fires before the browser opens.
                    fire("ClickTracking");
                    open(campaign.getClickThrough());
                }
                break;
            default:
                break;
        }
    }

    public void onInfoPopupClosed() {
        Logger.d("info pop-up closed");
    }

    /**
     * Sends a report on the ad to the ad server's /report.
     */
    public void onReportSubmitted(String url, String urlType, String reason) {
        String server = SdkSettings.getInstance(activity).getAdServerUrl();
        // Without a configured server, no report is sent.
        if (server == null) {
            return;
        }
        // Uri.Builder appends the path segment and encodes each query value.
        String report = Uri.parse(server).buildUpon().appendPath("report")
                .appendQueryParameter("appId", AdManager.getInstance().getApplicationId())
                .appendQueryParameter("offerId", campaign.getOfferId())
                .appendQueryParameter("url", url).appendQueryParameter("urlType", urlType)
                .appendQueryParameter("reason", reason).build().toString();
        new RedirectTask(activity, report, campaign.getOfferId()).execute();
    }

    public void onVideoCompleted() {
        // Gratification follows complete, and only for rewarded ads. The view hears onAdCompleted
        // before onAdFinished(false).
        fire("complete");
        if (config.isRewarded) {
            fire("gratification");
        }
        view.onAdCompleted();
        view.onAdFinished(false);
    }

    public void onVideoError() {
        // Stopping the ticks first means no quartile fires after the error.
        stopProgressTracking();
        fire("error");
        view.onAdFailed();
    }

    /**
     * Told before the fragment pauses the player: the pause tracker fires only for a video that
     * was playing.
     */
    public void onPause() {
        if (view.isPlaying()) {
            fire("pause");
        }
    }

    /**
     * Back in the ad, the controls that the MRAID overlay turned off come back and the video plays
     * on.
     */
    public void onResume() {
        // Nothing resumes before the first prepare or while the info pop-up is open.
        if (shown && !view.isInfoPopupVisible()) {
            fire("resume");
            view.setControlsEnabled(true);
            view.play();
        }
    }

    public void onStop() {
        // Stops the self-posting tick so it does not run while the ad is not visible.
        stopProgressTracking();
    }

    public void onDestroy() {
        stopProgressTracking();
    }

    public void refresh() {
        view.setMuteIcon(muted);
    }

    private void open(String url) {
        // The video pauses before leaving. With no app for the URL, startActivity throws
        // ActivityNotFoundException to the caller.
        view.pause();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void fire(String event) {
        // Trackers are keyed by VAST event name, and an event with no entry sends nothing. There
        // is no deduplication here, so once-only firing depends on the callers.
        List<String> urls = campaign.getTrackers().get(event);
        if (urls != null) {
            for (String url : urls) {
                // Each URL is trimmed and sent by its own RedirectTask.
                new RedirectTask(activity, url.trim(), campaign.getOfferId()).execute();
            }
        }
    }
}
