package com.tellalin.sdk.userinterface.presenter;

/**
 * What TellalinAdActivity asks of the presenter of the card or ad on screen.
 */
public interface CardPresenter {

    void pauseTimer();

    void resumeTimer();

    void onBackPressed();
}
