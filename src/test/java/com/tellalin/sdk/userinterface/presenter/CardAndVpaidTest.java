/*
 * Tests image cards, HTML cards and VPAID pages shown in TellalinAdActivity. The AdActivities
 * helpers cache a campaign on the rule's server and open the activity. showCard then opens the
 * start card with 1 or the end card with 2, and the presenters built here take the activity as
 * their host. Assertions read views by tag, the intents the activity started, the tracker hits and
 * the delegate calls, and the tests move time forward by idling the main looper.
 */
package com.tellalin.sdk.userinterface.presenter;

import static com.tellalin.testing.AdActivities.cacheAndShow;
import static com.tellalin.testing.AdActivities.callScript;
import static com.tellalin.testing.AdActivities.findWebView;
import static com.tellalin.testing.AdActivities.showInterstitial;
import static com.tellalin.testing.AdServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinImageLayout;
import com.tellalin.testing.AdServerRule;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardAndVpaidTest {

    @Rule
    public AdServerRule adServer = new AdServerRule();

    /**
     * Builds one card element with a static image; inner adds tracking, clicks or custom data
     * inside it.
     */
    private static String card(String id, String image, String duration, String inner) {
        return "<Card id=\"" + id + "\" duration=\"" + duration + "\" offset=\"00:00:00\">"
                + "<StaticResource creativeType=\"image/png\">" + image + "</StaticResource>" + inner + "</Card>";
    }

    private static byte[] png() {
        return png(4);
    }

    /**
     * Encodes a blank square bitmap as PNG, so the decoded width of a shown card can be checked
     * against size.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private TellalinAdActivity showCards(String screen, String cards) throws Exception {
        // Wraps the cards in a Cards element and blocks on the future until the activity is shown.
        return showInterstitial(adServer, screen, false, "", "<Cards>" + cards + "</Cards>").get();
    }

    private View tagged(TellalinAdActivity activity, String tag) {
        return activity.findViewById(android.R.id.content).findViewWithTag(tag);
    }

    private int imageWidth(TellalinAdActivity activity) {
        return ((BitmapDrawable) ((ImageView) tagged(activity, TellalinImageLayout.TAG_IMAGE)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void cachedStartCardAndDownloadedEndCardShowTrackAndClose() throws Exception {
        adServer.put("media/promo/start.png", png(8));
        // A second campaign on another screen whose start image is 8 pixels wide. It is compared
        // later to show that each screen keeps its own start.png.
        TellalinAdActivity promo = showCards("promo", card("start", "{{server}}/media/promo/start.png", "00:00:09", ""));
        // The start image is served before the ad is shown, so it gets cached. end.png is served
        // only afterwards, so it has to be downloaded when its card opens.
        adServer.put("media/start.png", png());
        TellalinAdActivity activity = showCards("cards",
                card("start", "{{server}}/media/start.png", "00:00:00", "<CardViewTracking>{{server}}/t/start-view</CardViewTracking>"
                        + "<TrackingEvents><Tracking event=\"startCardClose\">{{server}}/t/start-close</Tracking></TrackingEvents>")
                        + card("end", "{{server}}/media/end.png", "00:00:03", "<CardViewTracking>{{server}}/t/end-view</CardViewTracking>"));
        adServer.put("media/end.png", png());

        activity.showCard(2);
        // While the end image downloads, the progress view is visible; it is hidden once the
        // drawable is set.
        assertEquals(View.VISIBLE, tagged(activity, TellalinImageLayout.TAG_PROGRESS).getVisibility());
        await(() -> ((ImageView) tagged(activity, TellalinImageLayout.TAG_IMAGE)).getDrawable() != null);
        assertEquals(View.GONE, tagged(activity, TellalinImageLayout.TAG_PROGRESS).getVisibility());
        // Four seconds is longer than the end card's three-second duration, so its timer finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());

        activity.showCard(1);
        // This campaign's start image is 4 pixels wide and the promo's is 8: the file name is the
        // same, but the cached files differ.
        assertEquals(4, imageWidth(activity));
        promo.showCard(1);
        assertEquals(8, imageWidth(promo));
        // The close tap fires the startCardClose tracker and the closed callback. Each card's view
        // tracker was hit once.
        tagged(activity, TellalinImageLayout.TAG_CLOSE).performClick();
        await(() -> adServer.hits("GET /t/start-view").size() == 1 && adServer.hits("GET /t/end-view").size() == 1
                && adServer.hits("GET /t/start-close").size() == 1);
        assertTrue(adServer.delegate.has("interstitialClosed cards false"));
    }

    @Test
    public void cardWithoutImageOrACardTheCampaignLacksIsDismissedAtOnce() throws Exception {
        // The image URL is empty. The start card, a second ImageCardPresenter built with false,
        // and an HTML presenter for card 2 each dismiss the ad, giving three closed callbacks.
        TellalinAdActivity activity = showCards("noimage", card("start", "", "00:00:05", ""));

        activity.showCard(1);
        new ImageCardPresenter(activity, false, activity).loadCard();
        InterstitialCardPresenter html = new InterstitialCardPresenter(activity, 2, activity);
        html.createView();
        html.load();

        assertTrue(activity.isFinishing());
        assertEquals(3, adServer.delegate.calls().stream().filter("interstitialClosed noimage false"::equals).count());
    }

    @Test
    public void clicksOpenTheirTargetsAndStopTheTimer() throws Exception {
        adServer.put("media/click.png", png());
        TellalinAdActivity activity = showCards("clicks", card("start", "{{server}}/media/click.png", "00:00:09",
                "<CardClicks><CardClickThrough>tel:1</CardClickThrough><CardClickTracking>{{server}}/t/click</CardClickTracking></CardClicks>"));
        ImageCardPresenter presenter = new ImageCardPresenter(activity, true, activity);
        String[][] targets = {{"tel:555", Intent.ACTION_DIAL, "tel:555"}, {"sms://555", Intent.ACTION_SENDTO, "sms:555"},
                {"mailto:a@b.c", Intent.ACTION_SENDTO, "mailto:a@b.c"}, {"http://shop.example/", Intent.ACTION_VIEW, "http://shop.example/"}};
        for (String[] target : targets) {
            // The timer is restarted before each click, so the null check shows that this click
            // stopped it.
            presenter.startTimer(9000);
            presenter.handleClick(target[0], CardAction.CardType.AD_TYPE_START_CARD);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(target[1], started.getAction());
            assertEquals(target[2], started.getDataString());
            assertNull(presenter.timer);
        }
        presenter.startTimer(9000);
        // This intent URL starts nothing, and the timer keeps running.
        presenter.handleClick("intent://x#Intent;scheme=nothing;end", CardAction.CardType.AD_TYPE_START_CARD);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(presenter.timer);

        activity.showCard(1);
        // Tapping the shown card opens its CardClickThrough target and hits its click tracker.
        tagged(activity, TellalinImageLayout.TAG_IMAGE).performClick();
        assertEquals("tel:1", shadowOf(activity).getNextStartedActivity().getDataString());
        await(() -> adServer.hits("GET /t/click").size() == 1);
    }

    @Test
    public void calendarCardAddsTheEventAndCloses() throws Exception {
        adServer.put("media/cal.png", png());
        // CustomData with a description and a start time turns a tap on the end card into a
        // calendar insert.
        TellalinAdActivity activity = showCards("calendar", card("end", "{{server}}/media/cal.png", "00:00:09",
                "<CustomData>{\"description\":\"Sale\",\"start\":\"2027-02-01T09:00:00Z\"}</CustomData>"
                        + "<TrackingEvents><Tracking event=\"endCardCalendarAdded\">{{server}}/t/cal</Tracking></TrackingEvents>"));
        activity.showCard(2);

        tagged(activity, TellalinImageLayout.TAG_IMAGE).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, started.getData());
        assertEquals("Sale", started.getStringExtra(CalendarContract.Events.TITLE));
        // Adding the event also finishes the activity and fires the endCardCalendarAdded tracker.
        assertTrue(activity.isFinishing());
        await(() -> adServer.hits("GET /t/cal").size() == 1);
    }

    @Test
    public void vpaidPageClosesAndGratifiesFromPageScript() throws Exception {
        // A wrapper VAST whose inline part is a VPAID script. The wrapper carries the close and
        // gratification trackers and a vc of 3.
        adServer.put("vast/vpaid/video.xml", "<VAST version=\"2.0\"><Ad id=\"vp\"><Wrapper>"
                + "<VASTAdTagURI>{{server}}/vpaid-inline.xml</VASTAdTagURI><Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"close\">{{server}}/t/close</Tracking>"
                + "<Tracking event=\"gratification\">{{server}}/t/gratification</Tracking></TrackingEvents></Linear></Creative></Creatives>"
                + "<Extensions><Extension><Tellalin><vc>3</vc></Tellalin></Extension></Extensions></Wrapper></Ad></VAST>");
        adServer.put("vpaid-inline.xml", "<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile type=\"application/javascript\" apiFramework=\"VPAID\" width=\"1\" height=\"1\">{{server}}/vpaid.js</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        TellalinAdActivity activity = cacheAndShow(adServer, AdConfig.createWith("vpaid", true, AdFormat.VIDEO)).get();
        WebView page = findWebView((ViewGroup) activity.findViewById(android.R.id.content));

        // The page is loaded from data that embeds the wrapper's ad tag URL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("\"adTagUrl\": \"" + adServer.server.getUrl() + "/vpaid-inline.xml\""));
        assertTrue(adServer.delegate.has("videoAdDisplayed vpaid true"));
        // Gratifying through the page's Android interface credits 3.0 but leaves the ad open; only
        // closeInterstitial finishes it.
        callScript(page, "Android", "gratifyInterstitial");
        assertTrue(adServer.delegate.has("videoAdGratified vpaid true 3.0"));
        assertFalse(activity.isFinishing());
        callScript(page, "Android", "closeInterstitial");
        assertTrue(activity.isFinishing());
        assertTrue(adServer.delegate.has("videoAdClosed vpaid true"));
        await(() -> adServer.hits("GET /t/gratification").size() == 1 && adServer.hits("GET /t/close").size() == 1);
    }
}
