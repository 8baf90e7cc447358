/*
 * Robolectric shadow for WebView with device-like rules. evaluateJavascript throws off the main
 * thread and logs each script it runs. Interfaces added after a page has loaded stay hidden until
 * the next loadDataWithBaseURL. The loaded flag is set only by pageLoaded(), which tests call, and
 * is cleared by loadDataWithBaseURL.
 */
package com.tellalin.testing;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A web view that, as on a device, throws when script is evaluated off the main thread, keeps
 * every script it evaluated, and hides from a loaded page the interfaces added after it loaded.
 */
@Implements(WebView.class)
public class MainThreadWebView extends ShadowWebView {

    /**
     * Each script, in order of evaluation.
     */
    public final List<String> scripts = new ArrayList<>();
    private final Set<String> addedAfterLoad = new HashSet<>();
    private boolean pageLoaded;

    /**
     * The page is in: an interface added from now on reaches only the next page.
     */
    public void pageLoaded() {
        pageLoaded = true;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // A new page: interfaces added so far, and from now until pageLoaded(), are visible to it.
        pageLoaded = false;
        addedAfterLoad.clear();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        if (pageLoaded) {
            addedAfterLoad.add(name);
        }
        // Still registered, so after the next loadDataWithBaseURL clears the set, the page can
        // reach it.
        super.addJavascriptInterface(object, name);
    }

    @Override
    public Object getJavascriptInterface(String name) {
        return addedAfterLoad.contains(name) ? null : super.getJavascriptInterface(name);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Checked before recording, so a script run off the main thread is never logged.
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("evaluateJavascript off the main thread: " + script);
        }
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
