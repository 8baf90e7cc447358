/*
 * Stand-in for Google sign-in, Play services and Plus people (a sign-in service, not rebuilt): no
 * account is signed in unless a run sets one.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.plus.Plus;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }

    public static class GoogleSignInApi {
        /**
         * Done at once with the cached sign-in when an account is signed in; pending otherwise.
         */
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            // A pending result here never completes, where the SDK's delivers one later through a
            // callback.
            return new OptionalPendingResult<>(Plus.PeopleApi.getSignedInPerson() != null ? new GoogleSignInResult() : null);
        }
    }
}
