/*
 * Wraps a WebView that runs an MRAID creative. load prepends a script defining window.mraid,
 * enables JavaScript and registers Bridge as mraidBridge, so the page's mraid calls reach the
 * feature listener on the main thread. In the other direction, onReady, dismiss and the update
 * methods call mraid.fireEvent through evaluateJavascript. load must run first, since onReady and
 * the feature calls use the listeners it stores.
 */
package com.tellalin.sdk.userinterface.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalin.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;

import java.util.Arrays;
import java.util.List;

/**
 * A web view that runs an MRAID creative: it gives the page a window.mraid object whose calls
 * reach the native feature listener, and passes device events to the page as mraid events.
 */
public class MraidView {

    /**
     * Defines window.mraid before the creative runs. addEventListener keeps listeners per event
     * name, and fireEvent calls them with the remaining arguments. fireEvent also moves state from
     * loading to default on 'ready' and to hidden on 'hidden', and getState answers that state.
     * The other methods forward to the matching mraidBridge method, with calendar events sent as a
     * JSON string.
     */
    private static final String MRAID_JS = "<script>(function(){var b=window.mraidBridge,l={};"
            + "var m=window.mraid={state:'loading',getVersion:function(){return '2.0'},getState:function(){return m.state},"
            + "addEventListener:function(e,f){(l[e]=l[e]||[]).push(f)},"
            + "fireEvent:function(e){var a=[].slice.call(arguments,1);if(e=='ready')m.state='default';"
            + "if(e=='hidden')m.state='hidden';(l[e]||[]).forEach(function(f){f.apply(null,a)})},"
            + "supports:function(f){return b.supports(f)},close:function(){b.close()},openCamera:function(){b.openCamera()},"
            + "createCalendarEvent:function(e){b.createCalendarEvent(JSON.stringify(e))}};"
            + "['open','storePicture','playVideo','playAudio','callTel','sendSms','sendMail','openIntent']"
            + ".forEach(function(n){m[n]=function(u){b[n](u)}});"
            + "['setShakeProperties','setTiltProperties','setHeadingProperties','setLocationProperties']"
            + ".forEach(function(n){m[n]=function(x,y){b[n](x,y)}});})();</script>";

    private final WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Feature names the page may use; Bridge.supports answers from this list.
     */
    private List<String> features;
    private MRAIDNativeFeatureListener featureListener;
    private MraidViewListener viewListener;
    /**
     * Lets onLoaded fire for the first finished page only, even though onPageFinished can run
     * again.
     */
    private boolean loaded;
    /**
     * Makes dismiss act only once, so a close from the page and a native dismiss cannot both
     * report hidden.
     */
    private boolean dismissed;

    public MraidView(Context context, boolean clickable) {
        webView = new WebView(context);
        webView.setClickable(clickable);
    }

    public View getView() {
        return webView;
    }

    public MraidView getMraidView() {
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void load(String baseUrl, String creative, String[] features,
                     MRAIDNativeFeatureListener featureListener, MraidViewListener viewListener) {
        this.features = Arrays.asList(features);
        this.featureListener = featureListener;
        this.viewListener = viewListener;
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before the page loads, so the injected script finds mraidBridge when it runs.
        webView.addJavascriptInterface(new Bridge(), "mraidBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loaded) {
                    loaded = true;
                    MraidView.this.viewListener.onLoaded(MraidView.this);
                }
            }
        });
        // The script goes ahead of the creative, so mraid exists before any creative script reads
        // it.
        webView.loadDataWithBaseURL(baseUrl, MRAID_JS + creative, "text/html", "UTF-8", null);
    }

    /**
     * The page may now use mraid; the creative is on screen.
     */
    public void onReady() {
        // Needs load to have run first, since it uses the view listener stored there.
        fireEvent("'ready'");
        viewListener.onShown(this);
    }

    /**
     * Hides the creative once; a creative that never started loading has nothing to hide.
     */
    public void dismiss() {
        if (!dismissed && viewListener != null) {
            dismissed = true;
            // Fires 'hidden' so the page's state becomes hidden before the listener is told.
            fireEvent("'hidden'");
            viewListener.onHidden(this);
        }
    }

    public void onShake() {
        fireEvent("'shake'");
    }

    public void updateTilt(float x, float y, float z) {
        // Example: updateTilt(1.5f, 0f, -2f) evaluates mraid.fireEvent('tilt',1.5,0.0,-2.0),
        // handing the page three numbers.
        fireEvent("'tilt'," + x + "," + y + "," + z);
    }

    public void updateHeading(float azimuth) {
        fireEvent("'heading'," + azimuth);
    }

    public void updateLocation(double latitude, double longitude, float accuracy) {
        fireEvent("'location'," + latitude + "," + longitude + "," + accuracy);
    }

    public void updateConnection(String connectionType) {
        // The type is placed between single quotes, so the page receives it as a string argument.
        fireEvent("'connection','" + connectionType + "'");
    }

    private void fireEvent(String arguments) {
        // The argument string is pasted into the call as is. evaluateJavascript must run on the
        // main thread, which is why Bridge.close posts dismiss to the handler.
        webView.evaluateJavascript("mraid.fireEvent(" + arguments + ")", null);
    }

    /**
     * The page's mraid calls; they arrive off the main thread and are handled on it.
     */
    class Bridge {

        @JavascriptInterface
        public boolean supports(String feature) {
            // Runs on the bridge thread and answers the page synchronously, reading the list
            // stored by load.
            return features.contains(feature);
        }

        @JavascriptInterface
        public void close() {
            handler.post(MraidView.this::dismiss);
        }

        @JavascriptInterface
        public void open(final String url) {
            // The page gets no return value and does not wait for the posted listener call.
            handler.post(() -> featureListener.mraidNativeFeatureOpenBrowser(url));
        }

        @JavascriptInterface
        public void createCalendarEvent(final String eventJson) {
            handler.post(() -> featureListener.mraidNativeFeatureCreateCalendarEvent(eventJson));
        }

        @JavascriptInterface
        public void storePicture(final String url) {
            handler.post(() -> featureListener.mraidNativeFeatureStorePicture(url));
        }

        @JavascriptInterface
        public void playVideo(final String url) {
            handler.post(() -> featureListener.mraidNativeFeaturePlayVideo(url));
        }

        @JavascriptInterface
        public void playAudio(final String url) {
            handler.post(() -> featureListener.mraidNativeFeaturePlayAudio(url));
        }

        @JavascriptInterface
        public void callTel(final String url) {
            handler.post(() -> featureListener.mraidNativeFeatureCallTel(url));
        }

        @JavascriptInterface
        public void sendSms(final String url) {
            handler.post(() -> featureListener.mraidNativeFeatureSendSms(url));
        }

        @JavascriptInterface
        public void sendMail(final String url) {
            handler.post(() -> featureListener.mraidNativeFeatureSendMail(url));
        }

        @JavascriptInterface
        public void openIntent(final String url) {
            handler.post(() -> featureListener.mraidNativeFeatureOpenIntent(url));
        }

        @JavascriptInterface
        public void openCamera() {
            handler.post(featureListener::mraidNativeFeatureOpenCamera);
        }

        @JavascriptInterface
        public void setShakeProperties(final double intensity, final double interval) {
            // Numbers from the page arrive as doubles and are passed through unchanged.
            handler.post(() -> featureListener.mraidNativeFeatureSetShakeProperties(intensity, interval));
        }

        @JavascriptInterface
        public void setTiltProperties(final double relativeAngle, final double absoluteAngle) {
            handler.post(() -> featureListener.mraidNativeFeatureSetTiltProperties(relativeAngle, absoluteAngle));
        }

        @JavascriptInterface
        public void setHeadingProperties(final double relativeAngle, final double absoluteAngle) {
            handler.post(() -> featureListener.mraidNativeFeatureSetHeadingProperties(relativeAngle, absoluteAngle));
        }

        @JavascriptInterface
        public void setLocationProperties(final double distanceDelta, final double timeDelta) {
            handler.post(() -> featureListener.mraidNativeFeatureSetLocationProperties(distanceDelta, timeDelta));
        }
    }
}
