/*
 * Wraps one full-size WebView on a black background, set up for a VPAID page. Callers get the web
 * view through the getter to load the page and talk to it.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Holds the web view that plays a VPAID ad's page.
 */
public class TellalinVPAIDLayout extends FrameLayout {

    private final WebView webViewVPAID;

    @SuppressLint("SetJavaScriptEnabled")
    public TellalinVPAIDLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        webViewVPAID = new WebView(context);
        // The page needs JavaScript to run.
        webViewVPAID.getSettings().setJavaScriptEnabled(true);
        // Lets the page's video start without a tap.
        webViewVPAID.getSettings().setMediaPlaybackRequiresUserGesture(false);
        addView(webViewVPAID, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebViewVPAID() {
        return webViewVPAID;
    }
}
