/*
 * Stand-in for Google sign-in, Play services and Plus people (a sign-in service, not rebuilt): no
 * account is signed in unless a run sets one.
 */
package com.google.android.gms.plus.model.people;

/**
 * A Google+ person; a null field is one the person does not have.
 */
public class Person {

    private final Name name;
    private final String nickname;
    private final String displayName;
    private final Integer gender;
    private final String birthday;
    private final Integer relationshipStatus;

    /**
     * Person is an interface in the SDK; here it is a plain class built from its fields.
     */
    public Person(Name name, String nickname, String displayName, Integer gender, String birthday, Integer relationshipStatus) {
        this.name = name;
        this.nickname = nickname;
        this.displayName = displayName;
        this.gender = gender;
        this.birthday = birthday;
        this.relationshipStatus = relationshipStatus;
    }

    public boolean hasName() {
        return name != null;
    }

    public Name getName() {
        return name;
    }

    public boolean hasNickname() {
        return nickname != null;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasGender() {
        return gender != null;
    }

    public int getGender() {
        return gender;
    }

    public boolean hasBirthday() {
        return birthday != null;
    }

    public String getBirthday() {
        return birthday;
    }

    public boolean hasRelationshipStatus() {
        return relationshipStatus != null;
    }

    public int getRelationshipStatus() {
        return relationshipStatus;
    }

    /**
     * Also an interface in the SDK, which offers more name parts than these two.
     */
    public static class Name {
        private final String givenName;
        private final String familyName;

        public Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }
}
