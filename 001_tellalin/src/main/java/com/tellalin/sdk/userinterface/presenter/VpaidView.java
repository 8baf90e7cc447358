/*
 * The presenter reports load results through VpaidCallbacks. The activity, as VpaidListener, loads
 * HTML into its web view, reveals it, and handles closing and reward.
 */
package com.tellalin.sdk.userinterface.presenter;

/**
 * The contract between the VPAID presenter and the activity that shows its page.
 */
public interface VpaidView {

    interface VpaidCallbacks {
        void onLoaded();

        void onError();
    }

    interface VpaidListener {
        void load(String baseUrl, String html);

        void load(String html);

        void show();

        void onClose(boolean backPressed);

        void onClosed();

        void onGratify();
    }
}
