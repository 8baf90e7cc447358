/*
 * Network and location helpers for creatives. They report the connection type, check location
 * permission and find the freshest cached fix. They can also stream location updates to a single
 * MRAIDExtensionCallback. One static listener is shared, so only one caller gets updates at a
 * time. Starting again drops the previous caller, and stop must run with a context to release the
 * listener.
 */
package com.tellalin.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tellalin.sdk.userinterface.presenter.MRAIDExtensionCallback;

public final class NetworkUtils {

    /**
     * Milliseconds and metres between location updates, as a creative asks.
     */
    public static int locationInterval = 60000;
    /**
     * Both values are read only when startLocationUpdates registers its listener, so a change
     * takes effect at the next start.
     */
    public static int locationDistance = 10;
    /**
     * Kept so that removeUpdates gets the same instance that was registered. It is null whenever
     * no updates run.
     */
    private static LocationListener locationListener;

    private NetworkUtils() {
    }

    /**
     * "wifi", "mobile", "other", or "none" without a connection.
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or no active network both count as "none".
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only TYPE_WIFI and TYPE_MOBILE get their own names, so ethernet, VPN and the rest all
        // give "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    public static boolean isLocationTracking() {
        return locationListener != null;
    }

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse permission is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The freshest location any provider knows, or null.
     */
    @SuppressWarnings("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only providers that are currently enabled are asked, and a provider with no cached fix
        // is skipped.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // The newest fix wins by timestamp, not by accuracy.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Passes each location update of the enabled providers to the callback until stopped. The
     * passive provider is left out: it repeats the other providers' fixes.
     */
    @SuppressWarnings("MissingPermission")
    public static void startLocationUpdates(Context context, final MRAIDExtensionCallback callback) {
        // Removes any earlier listener first, so a second start never leaves two listeners feeding
        // callbacks.
        stopLocationUpdates(context);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationChange(location);
            }
        };
        for (String provider : manager.getProviders(true)) {
            // Each provider is asked for updates at most every locationInterval ms and after
            // locationDistance metres of movement, and the updates come back on the main thread.
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                manager.requestLocationUpdates(provider, locationInterval, locationDistance, locationListener, Looper.getMainLooper());
        }
    }

    public static void stopLocationUpdates(Context context) {
        // Calling stop when nothing runs does nothing.
        if (locationListener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
    }
}
