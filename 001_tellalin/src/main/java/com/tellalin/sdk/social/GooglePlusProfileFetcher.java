/*
 * Reads the signed-in user's Google profile through Play services and copies name, gender,
 * birthday, age and relationship status into the UserProfile singleton. initialize builds a client
 * with the sign-in (email) and Plus APIs and tries a silent sign-in. The client is connected only
 * if that sign-in already has a result. onConnected then reads the profile and disconnects at
 * once. The static googlePlusEnabled flag turns false when services are missing, setup throws or a
 * read completes, which SocialProfileFetcher checks before starting another fetcher.
 */
package com.tellalin.sdk.social;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.tellalin.app.pokktsdk.util.DateUtils;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GooglePlusProfileFetcher implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient apiClient = null;
    /**
     * Static, so it is shared by every instance and read by SocialProfileFetcher to avoid repeated
     * attempts.
     */
    public static boolean googlePlusEnabled = true;

    public void initialize(final Context context) {

        if (isGooglePlayServicesAvailable(context)) {
            try {
                GoogleSignInOptions gso = new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .addApi(Plus.API)
                        .build();

                OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);

                // When the silent sign-in is still pending, the client is not connected here and
                // no profile is read on this call.
                if (opr.isDone()) {
                    Logger.d("Google+ Got Google cached sign-in");
                    apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                }
            } catch (Throwable t) {
                // Catching Throwable turns errors as well as exceptions during setup into a
                // disabled feature instead of a crash.
                googlePlusEnabled = false;
                Logger.e("Google+ is not enabled");
            }

        } else {

            googlePlusEnabled = false;
            Logger.d("Google+ is not enabled");
        }
    }

    /**
     * Reads the current person synchronously from the connected client and copies each field it
     * has. Fields the person lacks keep whatever UserProfile held before.
     */
    private void fetchGooglePlusProfile() {
        try {

            if (!apiClient.isConnected()) {
                Logger.d("Google+ DISCONNECTED");
            } else {
                if (Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
                    Logger.d("Google+ TRY TO GET DATA");
                    Person person = Plus.PeopleApi.getCurrentPerson(apiClient);

                    if (person.hasName()) {
                        // For the name, the first of full name, nickname or display name that is
                        // present wins.
                        UserProfile.getInstance().name = person.getName().getGivenName() + " " + person.getName().getFamilyName();
                    } else if (person.hasNickname()) {
                        UserProfile.getInstance().name = person.getNickname();
                    } else if (person.hasDisplayName()) {
                        UserProfile.getInstance().name = person.getDisplayName();
                    }

                    if (person.hasGender()) {
                        // Codes other than the two listed are stored as OTHER.
                        switch (person.getGender()) {
                            case 0:
                                UserProfile.getInstance().gender = "MALE";
                                break;

                            case 1:
                                UserProfile.getInstance().gender = "FEMALE";
                                break;

                            default:
                                UserProfile.getInstance().gender = "OTHER";
                                break;
                        }

                    }

                    if (person.hasBirthday()) {
                        // The raw birthday is stored before parsing. A value not in yyyy-MM-dd
                        // form throws ParseException into the outer catch: the age and
                        // relationship status are then left unset, and googlePlusEnabled stays
                        // true. Only the first element of DateUtils.calculateAge's array is
                        // stored, as a string.
                        String bDay = person.getBirthday();
                        UserProfile.getInstance().birthday = bDay;
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        Date date = dateFormat.parse(bDay);
                        int[] age =  DateUtils.calculateAge(new Date(), date);
                        UserProfile.getInstance().age = Integer.toString(age[0]);
                    }

                    if (person.hasRelationshipStatus()) {
                        switch (person.getRelationshipStatus()) {
                            case 0:
                                UserProfile.getInstance().relationshipStatus = "SINGLE";
                                break;
                            case 1:
                                UserProfile.getInstance().relationshipStatus = "IN_A_RELATIONSHIP";
                                break;
                            case 2:
                                UserProfile.getInstance().relationshipStatus = "ENGAGED";
                                break;
                            case 3:
                                UserProfile.getInstance().relationshipStatus = "MARRIED";
                                break;
                            case 4:
                                UserProfile.getInstance().relationshipStatus = "ITS_COMPLICATED";
                                break;
                            default:
                                UserProfile.getInstance().relationshipStatus = "OTHER";
                        }
                    }

                    // Set only after every field was read without error, so a failed read leaves
                    // later attempts possible.
                    googlePlusEnabled = false;
                } else {
                    Logger.d("Google+ No Data");
                }

            }
        } catch (Throwable t) {
            Logger.printStackTrace(t.getMessage(), t);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.d("Google+ onConnected get data");
        fetchGooglePlusProfile();
        // The read above is synchronous, so the client can be disconnected right away.
        apiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.d("Google+ onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.d("Google+ onConnectionFailed");
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any Throwable from the check is logged and
     * gives false.
     */
    public static boolean isGooglePlayServicesAvailable(Context mContext) {
        try {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
            if (status != ConnectionResult.SUCCESS) {
                return false;
            } else {
                return true;
            }
        } catch (Throwable t) {
            Logger.e("Google+ Services Not Available !");
            Logger.printStackTrace(t.getMessage(), t);
        }
        return false;
    }
}
