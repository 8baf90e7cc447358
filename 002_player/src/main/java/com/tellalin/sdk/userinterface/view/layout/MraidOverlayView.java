/*
 * Shows an overlay page in a transparent web view with JavaScript on and routes its MRAID calls to
 * Java. After each load a small script defines window.mraid, whose methods call the Bridge
 * registered as mraidOverlay. Each Bridge method moves to the main thread and forwards the call to
 * the callback. setListener must run before the page calls any mraid method, because only onLoaded
 * checks for a missing callback.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalin.sdk.userinterface.presenter.MraidListener;

/**
 * The MRAID overlay over a playing video: a web view that loads the overlay page, gives it a
 * window.mraid object and tells its MraidListener.Callback what the page does.
 */
public class MraidOverlayView extends WebView {

    private static final String MRAID_JS = "window.mraid={getState:function(){return 'default'},"
            + "open:function(u){mraidOverlay.open(u)},expand:function(){mraidOverlay.expand()},"
            + "resize:function(){mraidOverlay.resize()},close:function(){mraidOverlay.close()}};";

    /**
     * Bridge methods are called on a WebView background thread, so this main-looper handler moves
     * their work back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MraidListener.Callback callback;
    private double aspectRatio;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public MraidOverlayView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
        addJavascriptInterface(new Bridge(), "mraidOverlay");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The script is injected on every finished load, so window.mraid exists only after
                // load, and its getState always returns 'default'.
                evaluateJavascript(MRAID_JS, null);
                if (callback != null) {
                    callback.onLoaded();
                }
            }
        });
    }

    public void setListener(MraidListener.Callback callback) {
        this.callback = callback;
    }

    /**
     * Loads the overlay page; the overlay is as high as its width times the aspect ratio.
     */
    public void loadContent(String url, String aspectRatio) {
        // Throws NumberFormatException for text that is not a number; until this runs the ratio is
        // 0 and onMeasure keeps the normal height.
        this.aspectRatio = Double.parseDouble(aspectRatio);
        loadUrl(url);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0) {
            // Height follows width: 1080 px wide at ratio 0.25 gives 270 px.
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * aspectRatio));
        }
    }

    class Bridge {

        @JavascriptInterface
        public void open(final String url) {
            handler.post(() -> {
                callback.onOpenUrl(url);
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            });
        }

        @JavascriptInterface
        public void expand() {
            handler.post(() -> callback.onExpanded());
        }

        @JavascriptInterface
        public void resize() {
            handler.post(() -> callback.onResized());
        }

        @JavascriptInterface
        public void close() {
            handler.post(() -> {
                // The view hides itself before the callback runs, so the callback already sees it
                // GONE.
                setVisibility(GONE);
                callback.onClosed();
            });
        }
    }
}
