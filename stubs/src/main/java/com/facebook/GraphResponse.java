/*
 * Stand-in for the Facebook sign-in (a sign-in service, not rebuilt): the Graph "me" request
 * answers from the profile a run registers for the current access token.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /**
     * Gives a message string, where the SDK gives a FacebookRequestError.
     */
    public String getError() {
        return error;
    }
}
