/*
 * Opens ad activities as a host app does, then reaches into what they show. cacheAndShow caches
 * with a single network and waits for the caching callback. It then lets showAd start the activity
 * and builds that activity from the intent it sent. showInterstitial serves a page-based campaign
 * through the same path. findWebView, finishLoading and callScript locate the ad's web view, mark
 * its page loaded and call its script bridges, idling the main looper so posted work has run
 * before the test checks.
 */
package com.tellalin.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.TellalinAdNetwork;
import com.tellalin.sdk.caching.AdCacheManager;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Caches and shows an ad as a host app does, and opens the activity that showAd started.
 */
public final class AdActivities {

    private AdActivities() {
    }

    public static ActivityController<TellalinAdActivity> cacheAndShow(AdServerRule adServer, AdConfig config) {
        List<AdNetwork> pool = List.of(new TellalinAdNetwork());
        AdCacheManager cacheManager = new AdCacheManager();
        cacheManager.cacheAd(config, pool);
        // Only the callback for this format and screen name counts; showAd runs only after it is
        // recorded.
        AdServerRule.await(() -> adServer.delegate.has((config.adFormat == AdFormat.VIDEO
                ? "videoAdCachingCompleted " : "interstitialCachingCompleted ") + config.screenName));
        cacheManager.showAd(config, pool);
        // The intent is read from the application's shadow, and setup() then creates, starts and
        // resumes the activity from it.
        Intent started = shadowOf(adServer.app).getNextStartedActivity();
        assertEquals(TellalinAdActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(TellalinAdActivity.class, started).setup();
    }

    /**
     * Serves an interstitial campaign whose page is at /pages/{screen}.html, with the given
     * trackers in place of the gratification tracker and extra Tellalin extension elements.
     */
    public static ActivityController<TellalinAdActivity> showInterstitial(AdServerRule adServer, String screen,
            boolean rewarded, String trackers, String extra) throws Exception {
        adServer.put("vast/" + screen + "/interstitial.xml", AdServerRule.videoVast("offer-" + screen, "i.mp4", 4,
                "<WebViewBaseUrl>{{server}}/pages/" + screen + ".html</WebViewBaseUrl>" + extra).replace(
                "<Tracking event=\"gratification\">{{server}}/t/gratification</Tracking>", trackers));
        adServer.put("pages/" + screen + ".html", "<html><body>play " + screen + "</body></html>");
        return cacheAndShow(adServer, AdConfig.createWith(screen, rewarded, AdFormat.INTERSTITIAL));
    }

    public static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first in child order: the first web view in any branch wins, and null means
            // there is none.
            WebView found = child instanceof WebView ? (WebView) child
                    : child instanceof ViewGroup ? findWebView((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Lets the web view report its page as loaded.
     */
    public static void finishLoading(WebView webView) {
        ((MainThreadWebView) Shadow.extract(webView)).pageLoaded();
        // Marking the page first means an interface added while onPageFinished runs is hidden from
        // it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls a method of an object that a page reaches through a JavaScript interface, from a
     * background thread as a device's web view does.
     */
    public static void callScript(WebView webView, String bridge, String method, Object... args) throws Exception {
        // This is null for an interface added after the page loaded, and the getClass() call then
        // throws.
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getDeclaredMethods()) {
            // Every declared method with this name and argument count is called in turn; if none
            // is found, nothing is called.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(target, args));
                new Thread(call).start();
                // Blocks until the call ends; an exception it throws comes back wrapped in an
                // ExecutionException.
                call.get();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
