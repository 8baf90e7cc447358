/*
 * Fills the UserProfile singleton from a Graph "me" request when SdkSettings enables it and the
 * SDK classes are present, and falls back to GooglePlusProfileFetcher otherwise. Two static flags
 * carry state across calls: facebookAvailable clears after a profile was parsed, so later calls
 * skip the request, and googlePlusFallback marks that the Google path should run. Google+ starts
 * either from the asynchronous callback when parsing throws, or from the block after the request
 * when that path was skipped or the request could not be built.
 */
package com.tellalin.sdk.social;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.tellalin.app.pokktsdk.util.DateUtils;
import com.tellalin.app.pokktsdk.util.SdkSettings;
import com.tellalin.app.pokktsdk.util.SdkUtils;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SocialProfileFetcher {

    /**
     * Cleared only inside the callback after a full parse, so later calls go straight to the
     * Google+ fallback.
     */
    private static boolean facebookAvailable = true;
    /**
     * Set on any skipped or failed request and cleared only by a full parse. Once true, it stays
     * true across calls, and the Google+ block can run even while a new request is pending.
     */
    private static boolean googlePlusFallback = false;


    public static void fetchSocialProfile(final Context context) {
        if (SdkSettings.getInstance(context).isFacebookEnabled() && isFacebookSdkAvailable()) {
            if (facebookAvailable) {
                try {
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    try {
                                        // Missing keys give optString's empty default, so only
                                        // fields the response carries overwrite the profile.
                                        if (SdkUtils.isNotEmpty(object.optString("id"))) {
                                            UserProfile.getInstance().id = object.optString("id");
                                        }
                                        if (SdkUtils.isNotEmpty(object.optString("name"))) {
                                            UserProfile.getInstance().name = object.optString("name");
                                        }
                                        if (SdkUtils.isNotEmpty(object.optString("gender"))) {
                                            UserProfile.getInstance().gender = object.optString("gender");
                                        }
                                        if (SdkUtils.isNotEmpty(object.optString("birthday"))) {
                                            String bDay = object.optString("birthday");
                                            UserProfile.getInstance().birthday = bDay;
                                            // Birthdays must be MM/dd/yyyy. Example: "05/17/1990"
                                            // parses, while any other shape throws ParseException
                                            // after id, name, gender and the raw birthday were
                                            // already stored.
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                                            Date date = dateFormat.parse(bDay);
                                            int[] age =  DateUtils.calculateAge(new Date(), date);
                                            UserProfile.getInstance().age = Integer.toString(age[0]);
                                        }
                                        if (SdkUtils.isNotEmpty(object.optString("relationship_status"))) {
                                            UserProfile.getInstance().relationshipStatus = object.optString("relationship_status");
                                        }
                                        facebookAvailable = false;
                                        googlePlusFallback = false;
                                    } catch (Throwable t) {
                                        Logger.printStackTrace(t.getMessage(), t);
                                        if (GooglePlusProfileFetcher.googlePlusEnabled) {
                                            new GooglePlusProfileFetcher().initialize(context);
                                        } else {
                                            Logger.d("Google+ Data Fetch Tried Already");
                                        }
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,gender,birthday,relationship_status");
                    request.setParameters(parameters);
                    // The callback runs later, so the Google+ block below runs first, using the
                    // fallback flag left by earlier calls.
                    request.executeAsync();
                } catch (Throwable e) {
                    Logger.d("Failed To Fetch Facebook Profile. Try Google+");
                    googlePlusFallback = true;
                }

            } else {
                Logger.d("Facebook Available. But No Data. Try Google+");
                googlePlusFallback = true;
            }
        } else {
            Logger.d("Facebook Not Available. Trying Google+");
            googlePlusFallback = true;
        }

        try {
            // Needs both the settings switch and a fallback request; the catch keeps a Google+
            // setup failure from escaping this method.
            if (SdkSettings.getInstance(context).isGooglePlusEnabled() && googlePlusFallback) {
                if (GooglePlusProfileFetcher.googlePlusEnabled) {
                    new GooglePlusProfileFetcher().initialize(context);
                } else {
                    Logger.d("Google+ Data Fetch Tried Already");
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace("Google+ failed", t);
        }
    }

    public static boolean isFacebookSdkAvailable() {
        try {
            // Probes for the class by name, so a build without the SDK reports false instead of
            // failing.
            Class.forName("com.facebook.FacebookSdk");
            return true;
        } catch (Throwable e) {
            Logger.e("FaceBook SDK Not Available !");
        }
        return false;
    }
}
