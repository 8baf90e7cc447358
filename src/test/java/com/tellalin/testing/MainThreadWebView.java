package com.tellalin.testing;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A web view that, as on a device, throws when script is evaluated off the main thread, and keeps
 * every script it evaluated.
 */
@Implements(WebView.class)
public class MainThreadWebView extends ShadowWebView {

    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("evaluateJavascript off the main thread: " + script);
        }
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
