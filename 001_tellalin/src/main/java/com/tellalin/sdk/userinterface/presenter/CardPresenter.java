/*
 * TellalinAdActivity keeps one current presenter and forwards pause, resume and back presses to
 * it.
 */
package com.tellalin.sdk.userinterface.presenter;

/**
 * What TellalinAdActivity asks of the presenter of the card or ad on screen.
 */
public interface CardPresenter {

    /**
     * The activity went to the background; a presenter without a timer ignores it.
     */
    default void pauseTimer() {
    }

    default void resumeTimer() {
    }

    void onBackPressed();
}
