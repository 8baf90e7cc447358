/*
 * Stand-in for Google sign-in, Play services and Plus people (a sign-in service, not rebuilt): no
 * account is signed in unless a run sets one.
 */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> {

    private final R result;

    /**
     * Has no get or setResultCallback, unlike the SDK's.
     */
    public OptionalPendingResult(R result) {
        this.result = result;
    }

    /**
     * Whether the result is at hand, as a cached sign-in is.
     */
    public boolean isDone() {
        return result != null;
    }
}
