/*
 * Forwards every broadcast it receives, without reading the intent, as one onConnectionChange call
 * to the callback given at construction.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the creative's presenter that connectivity changed.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    private final MRAIDExtensionCallback callback;

    public ConnectionReceiver(MRAIDExtensionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onConnectionChange();
    }
}
