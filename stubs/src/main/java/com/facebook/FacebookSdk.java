/*
 * Stand-in for the Facebook sign-in (a sign-in service, not rebuilt): the Graph "me" request
 * answers from the profile a run registers for the current access token.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the "me" profiles that a run registers, by access token.
 */
public final class FacebookSdk {

    /**
     * Graph answers come from this map, not from servers.
     */
    static final Map<String, JSONObject> PROFILES = new HashMap<>();

    private FacebookSdk() {
    }

    public static void registerProfile(String token, JSONObject me) {
        PROFILES.put(token, me);
    }
}
