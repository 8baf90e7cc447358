/*
 * Stand-in for Google sign-in, Play services and Plus people (a sign-in service, not rebuilt): no
 * account is signed in unless a run sets one.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
