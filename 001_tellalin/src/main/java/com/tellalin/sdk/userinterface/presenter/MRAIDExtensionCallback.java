/*
 * Receives shake, tilt, heading, connectivity and location changes; ConnectionReceiver drives
 * onConnectionChange from any broadcast it gets.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.location.Location;

/**
 * Device events that an MRAID creative hears of.
 */
public interface MRAIDExtensionCallback {

    void onShake(float intensity);

    void tilt(String orientationType, float x, float y, float z);

    void onHeadingChange(float azimuth);

    void onConnectionChange();

    void onLocationChange(Location location);
}
