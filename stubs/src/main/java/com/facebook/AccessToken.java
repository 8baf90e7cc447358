/*
 * Stand-in for the Facebook sign-in (a sign-in service, not rebuilt): the Graph "me" request
 * answers from the profile a run registers for the current access token.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken current;
    private final String token;

    /**
     * The SDK's constructor also needs application and user ids.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
