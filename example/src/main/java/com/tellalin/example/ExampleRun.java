/*
 * Builds the activity under Robolectric, then pumps the main looper in 100 ms steps until the
 * activity's finished flag is set or two minutes of wall time pass. Each pass turns a started
 * ad-activity intent into a real activity and records its window root, and act walks every
 * recorded root. A run that never finishes fails with an AssertionError after the server is
 * stopped.
 */
package com.tellalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.stubs.AdServerStandIn;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs ExampleActivity on Robolectric's Android, as a device would: the ad server stand-in serves
 * example/campaigns on loopback, the signed-in Facebook user is the one in facebook-me.json, the
 * system opens the activities the SDK starts, surfaces appear, videos play for 3 s, pages finish
 * loading, and a shown interstitial's page is closed a second after it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        File campaigns = new File("example/campaigns");
        AdServerStandIn server = new AdServerStandIn(campaigns, 0).start();
        AccessToken.setCurrentAccessToken(new AccessToken("example-user"));
        FacebookSdk.registerProfile("example-user", new JSONObject(
                new String(Files.readAllBytes(new File(campaigns, "facebook-me.json").toPath()), StandardCharsets.UTF_8)));
        // Every media source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ExampleActivity.class, new Intent().putExtra("adServerUrl", server.getUrl())).setup();

        // Holds the window roots to walk and also the views already acted on.
        Set<View> handled = new HashSet<>();
        long end = System.currentTimeMillis() + 120000;
        while (!ExampleActivity.finished && System.currentTimeMillis() < end) {
            // Advances the paused main looper's clock by 100 ms and runs everything due; the short
            // real sleep lets background threads, such as the server's, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            // Only one started intent is taken per pass, and intents for other activities, such as
            // a URL viewer, are dropped.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && TellalinAdActivity.class.getName().equals(started.getComponent().getClassName())) {
                TellalinAdActivity ad = Robolectric.buildActivity(TellalinAdActivity.class, started).setup().get();
                handled.add(ad.getWindow().getDecorView());
            }
            // Iterates over a copy because act adds to handled during the walk.
            for (View root : new HashSet<>(handled)) {
                act(root, handled);
            }
        }
        server.stop();
        if (!ExampleActivity.finished) {
            throw new AssertionError("the example did not finish");
        }
    }

    /**
     * Makes new surfaces appear, finishes new pages, and closes an interstitial's page.
     */
    private void act(View view, Set<View> handled) throws Exception {
        // handled.add is true only on first sight, so each layout or page is acted on once; on
        // later passes it falls through to the ViewGroup branch and its children are still walked.
        if (view instanceof TellalinVideoLayout && handled.add(view)) {
            TellalinVideoLayout layout = (TellalinVideoLayout) view;
            for (SurfaceHolder.Callback callback : shadowOf(layout.getTellalinVideoView()).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(layout.getTellalinSurfaceholder());
            }
        } else if (view instanceof WebView && view.isShown() && handled.add(view)) {
            WebView page = (WebView) view;
            shadowOf(page).getWebViewClient().onPageFinished(page, "");
            Object bridge = shadowOf(page).getJavascriptInterface("Android");
            if (bridge != null) {
                // Runs once the looper clock has advanced a second, about ten passes; a page
                // without an "Android" interface, like the MRAID overlay, is never closed this
                // way.
                page.postDelayed(() -> call(bridge, "closeInterstitial"), 1000);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                act(((ViewGroup) view).getChildAt(i), handled);
            }
        }
    }

    private static void call(Object bridge, String method) {
        try {
            // Finds a no-argument method declared on the bridge's own class, even if it is not
            // public; failures are rethrown unchecked so they can escape the Runnable.
            Method m = bridge.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(bridge);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
