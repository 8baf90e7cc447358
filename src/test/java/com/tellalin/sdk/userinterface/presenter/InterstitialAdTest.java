/*
 * Tests interstitial and video ads shown in TellalinAdActivity with HTML content. It covers the
 * page's Android and mraidBridge script interfaces, HTML start and end cards, the intents started
 * for MRAID features, and sensor, location and connectivity events sent to the page as
 * mraid.fireEvent scripts. show opens an interstitial for a screen through the AdActivities
 * helpers, finds its web view and completes the page load. It stores both in fields the later
 * steps use. Results are read from delegate calls, tracker hits on the rule's server and the
 * scripts the web view evaluated.
 */
package com.tellalin.sdk.userinterface.presenter;

import static com.tellalin.testing.AdActivities.cacheAndShow;
import static com.tellalin.testing.AdActivities.callScript;
import static com.tellalin.testing.AdActivities.findWebView;
import static com.tellalin.testing.AdActivities.showInterstitial;
import static com.tellalin.testing.AdActivities.finishLoading;
import static com.tellalin.testing.AdServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.TellalinAdNetwork;
import com.tellalin.sdk.caching.AdCacheManager;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.player.BaseVideoFragment;
import com.tellalin.testing.AdServerRule;
import com.tellalin.testing.MainThreadWebView;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    /**
     * Set by show and replaced on each call, so a test can show several ads in turn.
     */
    private TellalinAdActivity activity;
    private WebView webView;

    private void show(String screen, boolean rewarded, String trackers, String extra) throws Exception {
        activity = showInterstitial(adServer, screen, rewarded, trackers, extra).get();
        webView = findWebView((ViewGroup) activity.findViewById(android.R.id.content));
        finishLoading(webView);
    }

    /**
     * A gratification tracker; when passed as the trackers argument, the gratify call below
     * credits the ad.
     */
    private static final String GRATIFICATION = "<Tracking event=\"gratification\">{{server}}/t/gratification</Tracking>";

    @Test
    public void shownInterstitialGratifiesFromPageScriptAndCloses() throws Exception {
        show("arcade", true, GRATIFICATION, "");

        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("play arcade"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertTrue(adServer.delegate.has("interstitialDisplayed arcade true"));

        // One script call both gratifies and closes a rewarded interstitial: 4.0 is credited, then
        // the closed callback and the close tracker follow.
        callScript(webView, "Android", "gratifyInterstitial");

        await(() -> adServer.hits("GET /t/gratification").size() == 1 && adServer.hits("GET /t/close").size() == 1);
        // Call 0 is skipped; the next three must be display, gratification and close, in that
        // order.
        assertEquals(List.of("interstitialDisplayed arcade true", "interstitialGratified arcade true 4.0",
                "interstitialClosed arcade true"), adServer.delegate.calls().subList(1, 4));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutGratificationTrackerNothingIsGratifiedAndBackCloses() throws Exception {
        show("plain", true, "", "");

        // With no gratification tracker, the same script call closes the ad without crediting it.
        callScript(webView, "Android", "gratifyInterstitial");
        assertFalse(adServer.delegate.has("interstitialGratified"));
        assertTrue(adServer.delegate.has("interstitialClosed plain true"));

        show("back", false, "", "");
        // Back press closes the ad and hits the close tracker, making two hits in all together
        // with the plain ad's close.
        activity.onBackPressed();
        await(() -> adServer.hits("GET /t/close").size() == 2);
        assertTrue(adServer.delegate.has("interstitialClosed back false"));
        assertTrue(activity.isFinishing());

        show("closing", false, "", "");
        callScript(webView, "Android", "closeInterstitial");
        // closeInterstitial yields exactly one closed callback.
        assertEquals(1, adServer.delegate.calls().stream().filter(c -> c.startsWith("interstitialClosed closing false")).count());
        assertTrue(activity.isFinishing());
    }

    /**
     * An HTML end card lasting five seconds, with view, fetch and close trackers.
     */
    private static final String END_CARD = "<Cards><Card id=\"end\" duration=\"00:00:05\" offset=\"00:00:00\">"
            + "<HTMLResource>{{server}}/pages/card.html</HTMLResource>"
            + "<CardViewTracking>{{server}}/t/card-view</CardViewTracking>"
            + "<TrackingEvents><Tracking event=\"endCardFetch\">{{server}}/t/card-fetch</Tracking>"
            + "<Tracking event=\"endCardClose\">{{server}}/t/card-close</Tracking></TrackingEvents>"
            + "</Card></Cards>";

    private WebView showEndCard() {
        // Card 2 opens in its own web view, which is looked up again after the switch.
        activity.showCard(2);
        WebView cardView = findWebView((ViewGroup) activity.findViewById(android.R.id.content));
        // Waits for the page data, which may come from a download, before checking its text.
        await(() -> shadowOf(cardView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(cardView).getLastLoadDataWithBaseURL().data.contains("end card"));
        finishLoading(cardView);
        return cardView;
    }

    @Test
    public void cachedHtmlEndCardTracksItsViewAndClosesFromPageScript() throws Exception {
        adServer.put("pages/card.html", "<html>end card</html>");
        show("carded", false, "", END_CARD);

        WebView cardView = showEndCard();

        // A cached card fires both the view tracker and the endCardFetch tracker.
        await(() -> adServer.hits("GET /t/card-view").size() == 1 && adServer.hits("GET /t/card-fetch").size() == 1);
        callScript(cardView, "Android", "closeVideoActivity");
        assertTrue(activity.isFinishing());
        assertClosedOnce("carded");
    }

    /**
     * The ad closed once: one closed callback, one card close tracker hit.
     */
    private void assertClosedOnce(String screen) throws Exception {
        assertEquals(1, adServer.delegate.calls().stream().filter(c -> c.startsWith("interstitialClosed " + screen)).count());
        await(() -> adServer.hits("GET /t/card-close").size() == 1);
        // Sleeps so that a second close tracker hit, if one is sent, has time to arrive before the
        // count is checked again.
        Thread.sleep(200);
        assertEquals(1, adServer.hits("GET /t/card-close").size());
    }

    @Test
    public void uncachedHtmlEndCardIsDownloadedAndClosesWhenItsTimeRunsOut() throws Exception {
        show("uncached", false, "", END_CARD);
        // The page is served only after the ad is shown, so the end card is downloaded when it
        // opens.
        adServer.put("pages/card.html", "<html>end card</html>");

        showEndCard();

        assertFalse(activity.isFinishing());
        // Six seconds is longer than the five-second duration, so the card times out and finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(activity.isFinishing());
        // A card downloaded when it opens fires no endCardFetch tracker.
        assertEquals(0, adServer.hits("GET /t/card-fetch").size());
        assertClosedOnce("uncached");
    }

    @Test
    public void htmlStartCardGivesWayToTheVideoWhenItsTimeRunsOutOrItsPageIsMissing() throws Exception {
        adServer.put("pages/start.html", "<html>start card</html>");
        // start points at a served page and missing at a page never served; both must end in the
        // video.
        for (String page : new String[]{"start", "missing"}) {
            adServer.put("vast/" + page + "/video.xml", AdServerRule.videoVast("offer-" + page, page + ".mp4", 1,
                    "<Cards><Card id=\"start\" duration=\"00:00:02\" offset=\"00:00:00\">"
                            + "<HTMLResource>{{server}}/pages/" + page + ".html</HTMLResource></Card></Cards>"));
            adServer.put("media/" + page + ".mp4", new byte[]{1});
            activity = cacheAndShow(adServer, AdConfig.createWith(page, false, AdFormat.VIDEO)).get();
            if (page.equals("start")) {
                finishLoading(findWebView((ViewGroup) activity.findViewById(android.R.id.content)));
                // Three seconds is longer than the two-second start card, which then gives way to
                // the video fragment.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
            await(() -> !activity.getFragmentManager().getFragments().isEmpty());
            assertTrue(activity.getFragmentManager().getFragments().get(0) instanceof BaseVideoFragment);
            assertFalse(activity.isFinishing());
        }
        // Neither ad was closed; the start card only handed over to the video.
        assertFalse(adServer.delegate.has("videoAdClosed"));
    }

    @Test
    public void mraidNativeFeaturesStartTheirIntents() throws Exception {
        show("features", false, "", "");
        String calendar = "{\"description\":\"Launch\",\"start\":\"2027-01-05T10:00:00+01:00\"}";
        // Each row holds the mraidBridge method, its argument, and the expected action and data of
        // the started intent. The intent URL becomes a VIEW of its scheme and path, and the
        // calendar call becomes an INSERT on the events URI.
        Object[][] calls = {
                {"callTel", "tel:555", Intent.ACTION_DIAL, "tel:555"},
                {"sendSms", "sms:555", Intent.ACTION_SENDTO, "sms:555"},
                {"sendMail", "mailto:a@b.c", Intent.ACTION_SENDTO, "mailto:a@b.c"},
                {"open", "http://shop.example/", Intent.ACTION_VIEW, "http://shop.example/"},
                {"openIntent", "intent://item/1#Intent;scheme=shop;action=android.intent.action.VIEW;end",
                        Intent.ACTION_VIEW, "shop://item/1"},
                {"createCalendarEvent", calendar, Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI.toString()},
        };
        for (Object[] call : calls) {
            callScript(webView, "mraidBridge", (String) call[0], call[1]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(call[0].toString(), call[2], started.getAction());
            assertEquals(call[0].toString(), call[3], started.getDataString());
        }
    }

    @Test
    public void deviceEventsReachTheCreativeAndShakePropertiesReachTheDetector() throws Exception {
        // Location permission is granted before the ad is shown, ahead of the simulated location
        // fix below.
        shadowOf(adServer.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        show("sensors", false, "", "");
        SensorManager sensors = (SensorManager) adServer.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        ShakeDetector detector = ShakeDetector.getInstance();

        // First comes a flat accelerometer reading. Then a magnetometer reading yields a heading
        // event, a tilted reading yields tilt with its three values, and a reading with x at 30
        // yields shake.
        detector.sensorListener.onSensorChanged(event(accelerometer, 1000, 0, 0, 9.8f));
        detector.sensorListener.onSensorChanged(event(magnetometer, 1500, 0, 30, -40));
        assertTrue(lastScript().startsWith("mraid.fireEvent('heading',"));
        detector.sensorListener.onSensorChanged(event(accelerometer, 2200, 0, 30, 9.8f));
        assertEquals("mraid.fireEvent('tilt',0.0,30.0,9.8)", lastScript());
        detector.sensorListener.onSensorChanged(event(accelerometer, 2900, 30, 30, 9.8f));
        assertEquals("mraid.fireEvent('shake')", lastScript());

        // The page's shake properties set the detector's interval: the second argument, 800,
        // becomes shakeInterval.
        callScript(webView, "mraidBridge", "setShakeProperties", 40d, 800d);
        assertEquals(800, detector.shakeInterval);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setAccuracy(5);
        shadowOf((LocationManager) adServer.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the fix; exactly one location script with latitude, longitude and
        // accuracy must have been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((MainThreadWebView) Shadow.extract(webView)).scripts.stream()
                .filter(s -> s.equals("mraid.fireEvent('location',52.5,13.4,5.0)")).count());

        // A connectivity broadcast makes the page receive a connection event.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> lastScript().startsWith("mraid.fireEvent('connection',"));
    }

    private String lastScript() {
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private static android.hardware.SensorEvent event(Sensor sensor, long millis, float x, float y, float z) {
        // Timestamps are given in milliseconds and multiplied by 1000000 to get nanoseconds, so
        // 1000 becomes 1000000000.
        return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(millis * 1000000)
                .setValues(new float[]{x, y, z}).build();
    }

    @Test
    public void showingWithNothingValidCachedFails() {
        AdConfig config = AdConfig.createWith("empty", false, AdFormat.INTERSTITIAL);

        // Nothing was cached for this screen, so showAd fails with a message that names the
        // config.
        new AdCacheManager().showAd(config, List.of(new TellalinAdNetwork()));

        await(() -> adServer.delegate.has("interstitialFailedToShow"));
        assertEquals(List.of("interstitialFailedToShow empty false no empty_false_INTERSTITIAL found, show failed!"),
                adServer.delegate.calls());
    }
}
