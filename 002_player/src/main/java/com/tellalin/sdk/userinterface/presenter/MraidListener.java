/*
 * Callbacks for page load, close, expand, resize and URL opening, each fired on the main thread by
 * the overlay view.
 */
package com.tellalin.sdk.userinterface.presenter;

/**
 * What the MRAID overlay over a playing video tells of its page.
 */
public interface MraidListener {

    interface Callback {
        void onLoaded();

        void onClosed();

        void onExpanded();

        void onOpenUrl(String url);

        void onResized();
    }
}
