/*
 * Stand-in for Google sign-in, Play services and Plus people (a sign-in service, not rebuilt): no
 * account is signed in unless a run sets one.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private static int status = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    /**
     * Ignores the context and answers the set status, SUCCESS by default.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /**
     * What the device's Play services answer, such as ConnectionResult.SERVICE_MISSING.
     */
    public static void setStatus(int playServicesStatus) {
        status = playServicesStatus;
    }
}
