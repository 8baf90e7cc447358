/*
 * A single shared, mutable user profile; its public string fields are filled in place and can be
 * read by any SDK code.
 */
package com.tellalin.sdk.models;

/**
 * What the SDK knows of the app's user, as the social profile fetchers fill it.
 */
public class UserProfile {

    private static final UserProfile INSTANCE = new UserProfile();

    public String id;
    public String name;
    public String gender;
    public String birthday;
    public String age;
    public String relationshipStatus;

    private UserProfile() {
    }

    public static UserProfile getInstance() {
        return INSTANCE;
    }
}
