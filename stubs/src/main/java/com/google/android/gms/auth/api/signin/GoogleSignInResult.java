/*
 * Stand-in for Google sign-in, Play services and Plus people (a sign-in service, not rebuilt): no
 * account is signed in unless a run sets one.
 */
package com.google.android.gms.auth.api.signin;

/**
 * Carries no account or status, unlike the SDK's result.
 */
public class GoogleSignInResult {
}
