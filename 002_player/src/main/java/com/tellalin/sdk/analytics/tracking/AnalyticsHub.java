/*
 * An eager singleton that holds two trackers for a playing ad. So far they only write a line
 * through AnalyticsLogger, using the application context from AdManager. Callers pass each player
 * and its view to registerPlayer.
 */
package com.tellalin.sdk.analytics.tracking;

import android.media.MediaPlayer;
import android.view.View;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.util.AnalyticsLogger;

/**
 * The analytics trackers that follow a playing ad: the video tracker notes the player's video,
 * the view tracker whether the video's view is on screen.
 */
public final class AnalyticsHub {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AnalyticsHub INSTANCE = new AnalyticsHub();

    private final PlayerTracker videoTracker = new PlayerTracker() {
        @Override
        public void registerPlayer(MediaPlayer player, View view) {
            // The duration is read from the player as given, in milliseconds.
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(),
                    "video registered, " + player.getDuration() + " ms");
        }
    };
    private final PlayerTracker viewTracker = new PlayerTracker() {
        @Override
        public void registerPlayer(MediaPlayer player, View view) {
            AnalyticsLogger.log(AdManager.getInstance().getApplicationContext(),
                    "video view registered, " + (view != null && view.isShown() ? "on screen" : "not on screen"));
        }
    };

    private AnalyticsHub() {
    }

    public static AnalyticsHub getInstance() {
        return INSTANCE;
    }

    public PlayerTracker getVideoTracker() {
        return videoTracker;
    }

    public PlayerTracker getViewTracker() {
        return viewTracker;
    }

    public interface PlayerTracker {
        void registerPlayer(MediaPlayer player, View view);
    }
}
