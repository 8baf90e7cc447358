/*
 * The presenter calls PlayerView to drive playback, show or hide tagged views and set their text,
 * add buttons, hotspots and the MRAID overlay, and report how the ad ended.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.net.Uri;
import android.view.View;

import com.tellalin.sdk.userinterface.model.HotspotData;

import java.io.IOException;

/**
 * The contract between the video ad's presenter and the fragment that plays it.
 */
public interface AdContract {

    interface PlayerView {
        /**
         * AdPresenter treats an IOException here as a video error.
         */
        void setVideoUri(Uri path) throws IOException;

        boolean isPlayerCreated();

        void play();

        void pause();

        boolean isPlaying();

        int getDuration();

        int getCurrentPosition();

        void setVolume(int left, int right);

        void setMuteIcon(boolean isMuted);

        boolean isControlsEnabled();

        void setControlsEnabled(boolean enabled);

        boolean isInfoPopupVisible();

        void showIdleText(String text);

        /**
         * Views are named by their tag string, and visibility takes View's VISIBLE or GONE
         * constants.
         */
        void setTagVisibility(String tag, int visibility);

        void setTagText(String tag, String text);

        void addActionView(View actionView);

        boolean hasActionViews();

        void addHotspot(HotspotData hotspotData);

        void setMraidContent(String overlayUrl, String aspectRatio);

        void onAdShown();

        void onAdClosed();

        void onAdCompleted();

        void onAdFailed();

        void onAdSkipped();

        /**
         * AdPresenter passes true after a skip and false after completion.
         */
        void onAdFinished(boolean dismissedByUi);
    }
}
