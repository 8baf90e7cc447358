/*
 * Splits web-content ads into two sides: the presenter builds and loads its view, and the activity
 * hears readiness, closing and gratification back through the listener.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.view.View;

/**
 * The contract between TellalinAdActivity and the presenters of web content: interstitials and
 * HTML cards.
 */
public interface InterstitialView {

    /**
     * Implemented by the presenter.
     */
    interface InterstitialCallbacks {
        View createView();

        void load();
    }

    /**
     * Implemented by the activity.
     */
    interface InterstitialListener {
        void onCardReady();

        void onCardClosed(boolean backPressed);

        void onClose(boolean backPressed);

        void onGratify();
    }
}
