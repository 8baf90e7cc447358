/*
 * Stand-in for the Facebook sign-in (a sign-in service, not rebuilt): the Graph "me" request
 * answers from the profile a run registers for the current access token.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "me" request: its answer holds the requested fields of the token's registered profile;
 * with no token or no profile the callback gets a null object and an error.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // A missing or unregistered token gives a null object and an error message, not a network
        // failure.
        JSONObject profile = accessToken == null ? null : FacebookSdk.PROFILES.get(accessToken.getToken());
        final GraphResponse response;
        if (profile == null) {
            response = new GraphResponse(null, "An active access token must be used to query information about the current user.");
        } else {
            JSONObject me = new JSONObject();
            try {
                // Without a fields parameter only id and name come back, as with Graph's default
                // for "me".
                for (String field : parameters.getString("fields", "id,name").split(",")) {
                    if (profile.has(field)) {
                        me.put(field, profile.get(field));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            response = new GraphResponse(me, null);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response.getJSONObject(), response));
    }
}
