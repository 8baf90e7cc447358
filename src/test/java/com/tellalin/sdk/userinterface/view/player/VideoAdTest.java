/*
 * Drives full video ad playback under Robolectric. Each test serves a VAST document and media
 * through the server rule, caches and shows the ad, then moves the shadow media player along by
 * advancing the main looper's clock. play() builds the campaign and registers media info for the
 * file the cache writes. It then opens the activity, starts the surface and leaves the fragment
 * and controller in fields for the test body. Outcomes are read from three places: the delegate's
 * recorded callbacks, the tracker and report requests the server logged, and the activities the ad
 * activity started.
 */
package com.tellalin.sdk.userinterface.view.player;

import static com.tellalin.testing.AdActivities.cacheAndShow;
import static com.tellalin.testing.AdActivities.callScript;
import static com.tellalin.testing.AdServerRule.await;
import static com.tellalin.testing.AdServerRule.videoVast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.testing.AdServerRule;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    private ActivityController<TellalinAdActivity> controller;
    private BaseVideoFragment fragment;

    /**
     * Extra tracking events placed in front of the close tracker, so start, complete, skip and
     * pause each show up as a GET under /t/ on the server.
     */
    private static final String TRACKERS = "<Tracking event=\"start\">{{server}}/t/start</Tracking>"
            + "<Tracking event=\"complete\">{{server}}/t/complete</Tracking><Tracking event=\"skip\">{{server}}/t/skip</Tracking>"
            + "<Tracking event=\"pause\">{{server}}/t/pause</Tracking>";

    /**
     * Caches and shows a 10 s video; the media player is told about it so it can play it.
     */
    private ShadowMediaPlayer.MediaInfo play(String screen, boolean rewarded, String extra) throws Exception {
        // Both replaces need the exact text videoVast writes. The second adds a click-through,
        // which a tap on a VR video with no hotspot under it opens.
        adServer.put("vast/" + screen + "/video.xml", videoVast("offer-" + screen, screen + ".mp4", 6, extra)
                .replace("<Tracking event=\"close\">", TRACKERS + "<Tracking event=\"close\">")
                .replace("</MediaFiles>", "</MediaFiles><VideoClicks><ClickThrough>http://click.example/</ClickThrough></VideoClicks>"));
        adServer.put("media/" + screen + ".mp4", new byte[]{0, 1, 2});
        // Where the cached media is expected, built from the app id, the ad id and the media name;
        // for screen "clip" the name ends in offer-clip-clip.mp4. The media info below is looked
        // up by this exact file.
        File cached = new File(adServer.app.getFilesDir(), ".Tellalin/" + AdServerRule.APP_ID + "/offer-" + screen + "-" + screen + ".mp4");
        // A 10000 ms duration with no preparation delay, so the player is ready at once and
        // reaches its end after 10 s of looper time.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(adServer.app, Uri.fromFile(cached)), media);
        controller = cacheAndShow(adServer, AdConfig.createWith(screen, rewarded, AdFormat.VIDEO));
        fragment = (BaseVideoFragment) controller.get().getFragmentManager().getFragments().get(0);
        // Robolectric never creates a surface, so the fake holder's callbacks are fired by hand to
        // let the fragment start its player; the VR fragment is left out of this step.
        if (!(fragment instanceof VrVideoFragment)) {
            SurfaceHolder holder = fragment.videoLayout.getTellalinSurfaceholder();
            for (SurfaceHolder.Callback callback : shadowOf(fragment.videoLayout.getTellalinVideoView()).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return media;
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * One pause tracker hit, for the one pause the test made, once the ad is over.
     */
    private void assertPausedOnce(String endTracker) throws Exception {
        // Waits for the tracker sent when the ad ends, then sleeps 200 ms so that a late second
        // pause hit, if one came, would be counted.
        await(() -> adServer.hits("GET /t/" + endTracker).size() == 1);
        Thread.sleep(200);
        assertEquals(1, adServer.hits("GET /t/pause").size());
    }

    /**
     * The listener the fragment set for the player's video size.
     */
    private MediaPlayer.OnVideoSizeChangedListener sizeListener() {
        // Read from the framework MediaPlayer's private field, so the test can fire a size change
        // itself.
        return ReflectionHelpers.getField(fragment.mediaPlayer, "mOnVideoSizeChangedListener");
    }

    private int muteIcon() {
        // The resource id the mute button's current drawable was built from, which tells muted
        // from unmuted.
        return shadowOf(fragment.videoLayout.getTellalinMuteButton().getDrawable()).getCreatedFromResId();
    }

    @Test
    public void videoPlaysMutesPausesResumesAndSkips() throws Exception {
        play("clip", false, "<SkipOffset>00:00:02</SkipOffset>");

        assertTrue(fragment.isPlaying());
        assertTrue(adServer.delegate.has("videoAdDisplayed clip false"));
        // a square video fits the width of the portrait screen
        int screenWidth = controller.get().getWindowManager().getDefaultDisplay().getWidth();
        // 360 by 360 is square, so scaled to the full screen width it is as tall as it is wide.
        sizeListener().onVideoSizeChanged(fragment.mediaPlayer, 360, 360);
        ViewGroup.LayoutParams params = fragment.videoLayout.getTellalinVideoView().getLayoutParams();
        assertEquals(List.of(screenWidth, screenWidth), List.of(params.width, params.height));
        // 1100 ms into the 2 s skip offset, 900 ms remain, which the countdown shows as 1s.
        idleFor(1100);
        assertEquals("Skip in 1s", fragment.videoLayout.getTellalinSkipText().getText().toString());
        assertEquals(View.GONE, fragment.videoLayout.getTellalinSkipButton().getVisibility());

        assertEquals(android.R.drawable.ic_lock_silent_mode_off, muteIcon());
        fragment.videoLayout.getTellalinMuteButton().performClick();
        assertEquals(0f, shadowOf(fragment.mediaPlayer).getLeftVolume(), 0);
        assertEquals(android.R.drawable.ic_lock_silent_mode, muteIcon());
        fragment.videoLayout.getTellalinMuteButton().performClick();
        assertEquals(1f, shadowOf(fragment.mediaPlayer).getLeftVolume(), 0);
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, muteIcon());

        // Paused, 3000 ms of looper time must leave the position where it was; after resuming,
        // 1100 + 1500 = 2600 ms of play passes the 2000 ms offset.
        controller.pause();
        int position = fragment.getCurrentPosition();
        idleFor(3000);
        assertEquals(position, fragment.getCurrentPosition());
        controller.resume();
        assertTrue(fragment.isPlaying());
        idleFor(1500);
        assertEquals(View.VISIBLE, fragment.videoLayout.getTellalinSkipButton().getVisibility());

        fragment.videoLayout.getTellalinSkipButton().performClick();
        // Index 0 is the caching callback cacheAndShow waited for.
        assertEquals(List.of("videoAdDisplayed clip false", "videoAdSkipped clip false", "videoAdClosed clip false"),
                adServer.delegate.calls().subList(1, 4));
        assertTrue(controller.get().isFinishing());
        await(() -> adServer.hits("GET /t/start").size() == 1);
        // The one expected pause is the controller.pause() above.
        assertPausedOnce("skip");
    }

    @Test
    public void afterTheOverlayOpensALinkTheVideoPlaysOnGratifiesThenShowsTheEndCardThenCloses() throws Exception {
        play("full", true, "<Cards><Card id=\"end\" duration=\"00:00:00\" offset=\"00:00:00\">"
                + "<StaticResource creativeType=\"image/png\"></StaticResource></Card></Cards>"
                + "<AdOverlay><AdOverlayUrl>{{server}}/pages/overlay.html</AdOverlayUrl></AdOverlay>");
        idleFor(2000);

        callScript(fragment.videoLayout.getTellalinMRAID(), "mraidOverlay", "open", "http://overlay.example/");
        assertEquals("http://overlay.example/", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        controller.pause().resume();
        // 2000 + 9000 = 11000 ms of looper time passes the 10000 ms duration, so the video reaches
        // its end.
        idleFor(9000);

        // Gratified carries vc 6 from the VAST extension, printed as 6.0 because it arrives as a
        // double.
        assertEquals(List.of("videoAdDisplayed full true", "videoAdCompleted full true", "videoAdGratified full true 6.0",
                "videoAdClosed full true"), adServer.delegate.calls().subList(1, 5));
        await(() -> adServer.hits("GET /t/gratification").size() == 1);
        assertPausedOnce("complete");
    }

    @Test
    public void playerErrorTakesTheFailurePath() throws Exception {
        ShadowMediaPlayer.MediaInfo media = play("broken", false, "");
        // An error 500 ms into playback. Pausing and playing again restarts playback so the shadow
        // player schedules the new event, and 1000 ms of looper time runs past it.
        media.scheduleErrorAtOffset(500, 1, -1004);
        fragment.pause();
        fragment.play();
        idleFor(1000);

        assertTrue(adServer.delegate.has("videoAdFailedToShow broken false error playing the video"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void infoPopupPausesAndResumesAndItsReportReachesTheServer() throws Exception {
        play("info", false, "");

        fragment.videoLayout.getImgBtnTriggerInfoPopUp().performClick();
        assertTrue(fragment.isInfoPopupVisible());
        assertFalse(fragment.isPlaying());
        // Choosing the "Misleading" reason must close the popup, resume the video and send one
        // report.
        fragment.videoLayout.getTellalinInfoPopupView().findViewWithTag("Misleading").performClick();

        assertFalse(fragment.isInfoPopupVisible());
        assertTrue(fragment.isPlaying());
        await(() -> adServer.hits("GET /report").size() == 1);
        String report = adServer.hits("GET /report").get(0);
        assertTrue(report, report.contains("offerId=offer-info") && report.contains("reason=Misleading")
                && report.contains("urlType=video"));
    }

    private static String hotspot(String url, int x, int y) {
        return "<Hotspot><clickURL>" + url + "</clickURL><pixelX>" + x + "</pixelX><pixelY>" + y + "</pixelY>"
                + "<iconURL>{{server}}/media/none.png</iconURL></Hotspot>";
    }

    @Test
    public void vrVideoPlaysWithItsHotspotsAndATapOpensOnlyWhatItLandsOn() throws Exception {
        play("vr", false, "<Is360Video>true</Is360Video><Video360><Hotspots>" + hotspot("http://hot.example/a", 10, 20)
                + hotspot("http://hot.example/b", 100, 200) + "</Hotspots></Video360>");

        assertTrue(fragment instanceof VrVideoFragment);
        await(() -> adServer.hits("GET /media/none.png").size() == 2);
        // the icons are asked for before they are added: give the answers the time to arrive
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isPlaying());
        // the player reports a frame as big as the view, so the hotspots' pixels are the view's
        View video = fragment.videoLayout.getTellalinVideoView();
        sizeListener().onVideoSizeChanged(fragment.mediaPlayer, video.getWidth(), video.getHeight());

        // The first tap lands exactly on hotspot a, and the second is 4 px off b on each axis. The
        // third hits neither hotspot and falls through to the click-through.
        int[][] taps = {{10, 20}, {104, 196}, {60, 100}};
        String[] opened = {"http://hot.example/a", "http://hot.example/b", "http://click.example/"};
        for (int i = 0; i < taps.length; i++) {
            long now = SystemClock.uptimeMillis();
            fragment.videoLayout.getTellalinPlayerContainer().dispatchTouchEvent(
                    MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, taps[i][0], taps[i][1], 0));
            idleFor(200);
            assertEquals(opened[i], shadowOf(controller.get()).getNextStartedActivity().getDataString());
            // Exactly one activity per tap: nothing is left after the expected one is taken.
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
        }
    }
}
