package com.tellalin.sdk.userinterface.view.player;

import static com.tellalin.testing.AdActivities.cacheAndShow;
import static com.tellalin.testing.AdServerRule.await;
import static com.tellalin.testing.AdServerRule.videoVast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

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

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    private ActivityController<TellalinAdActivity> controller;
    private BaseVideoFragment fragment;

    private static final String TRACKERS = "<Tracking event=\"start\">{{server}}/t/start</Tracking>"
            + "<Tracking event=\"complete\">{{server}}/t/complete</Tracking><Tracking event=\"skip\">{{server}}/t/skip</Tracking>";

    /**
     * Caches and shows a 10 s video; the media player is told about it so it can play it.
     */
    private ShadowMediaPlayer.MediaInfo play(String screen, boolean rewarded, String extra) throws Exception {
        adServer.put("vast/" + screen + "/video.xml", videoVast("offer-" + screen, screen + ".mp4", 6, extra)
                .replace("<Tracking event=\"close\">", TRACKERS + "<Tracking event=\"close\">"));
        adServer.put("media/" + screen + ".mp4", new byte[]{0, 1, 2});
        File cached = new File(adServer.app.getFilesDir(), ".Tellalin/" + AdServerRule.APP_ID + "/offer-" + screen + "-" + screen + ".mp4");
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(adServer.app, Uri.fromFile(cached)), media);
        controller = cacheAndShow(adServer, AdConfig.createWith(screen, rewarded, AdFormat.VIDEO));
        fragment = (BaseVideoFragment) controller.get().getFragmentManager().getFragments().get(0);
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

    @Test
    public void videoPlaysMutesPausesResumesAndSkips() throws Exception {
        play("clip", false, "<SkipOffset>00:00:02</SkipOffset>");

        assertTrue(fragment.isPlaying());
        assertTrue(adServer.delegate.has("videoAdDisplayed clip false"));
        idleFor(1100);
        assertEquals("Skip in 1s", fragment.videoLayout.getTellalinSkipText().getText().toString());
        assertEquals(View.GONE, fragment.videoLayout.getTellalinSkipButton().getVisibility());

        fragment.videoLayout.getTellalinMuteButton().performClick();
        assertEquals(0f, shadowOf(fragment.mediaPlayer).getLeftVolume(), 0);
        fragment.videoLayout.getTellalinMuteButton().performClick();
        assertEquals(1f, shadowOf(fragment.mediaPlayer).getLeftVolume(), 0);

        controller.pause();
        int position = fragment.getCurrentPosition();
        idleFor(3000);
        assertEquals(position, fragment.getCurrentPosition());
        controller.resume();
        assertTrue(fragment.isPlaying());
        idleFor(1500);
        assertEquals(View.VISIBLE, fragment.videoLayout.getTellalinSkipButton().getVisibility());

        fragment.videoLayout.getTellalinSkipButton().performClick();
        assertEquals(List.of("videoAdDisplayed clip false", "videoAdSkipped clip false", "videoAdClosed clip false"),
                adServer.delegate.calls().subList(1, 4));
        assertTrue(controller.get().isFinishing());
        await(() -> adServer.hits("GET /t/start").size() == 1 && adServer.hits("GET /t/skip").size() == 1);
    }

    @Test
    public void completionGratifiesThenShowsTheEndCardThenCloses() throws Exception {
        play("full", true, "<Cards><Card id=\"end\" duration=\"00:00:00\" offset=\"00:00:00\">"
                + "<StaticResource creativeType=\"image/png\"></StaticResource></Card></Cards>");

        idleFor(11000);

        assertEquals(List.of("videoAdDisplayed full true", "videoAdCompleted full true", "videoAdGratified full true 6.0",
                "videoAdClosed full true"), adServer.delegate.calls().subList(1, 5));
        await(() -> adServer.hits("GET /t/complete").size() == 1 && adServer.hits("GET /t/gratification").size() == 1);
    }

    @Test
    public void playerErrorTakesTheFailurePath() throws Exception {
        ShadowMediaPlayer.MediaInfo media = play("broken", false, "");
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
        fragment.videoLayout.getTellalinInfoPopupView().findViewWithTag("Misleading").performClick();

        assertFalse(fragment.isInfoPopupVisible());
        assertTrue(fragment.isPlaying());
        await(() -> adServer.hits("GET /report").size() == 1);
        String report = adServer.hits("GET /report").get(0);
        assertTrue(report, report.contains("offerId=offer-info") && report.contains("reason=Misleading")
                && report.contains("urlType=video"));
    }

    @Test
    public void vrVideoPlaysWithItsHotspotsAndAHitOpensTheClickUrl() throws Exception {
        play("vr", false, "<Is360Video>true</Is360Video><Video360><Hotspots><Hotspot><clickURL>http://hot.example/spot</clickURL>"
                + "<pixelX>10</pixelX><pixelY>20</pixelY><iconURL>{{server}}/media/none.png</iconURL></Hotspot></Hotspots></Video360>");

        assertTrue(fragment instanceof VrVideoFragment);
        await(() -> adServer.hits("GET /media/none.png").size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isPlaying());

        long now = SystemClock.uptimeMillis();
        fragment.videoLayout.getTellalinPlayerContainer().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://hot.example/spot", opened.getDataString());
    }
}
