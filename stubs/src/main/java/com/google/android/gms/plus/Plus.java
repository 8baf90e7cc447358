/*
 * Stand-in for Google sign-in, Play services and Plus people (a sign-in service, not rebuilt): no
 * account is signed in unless a run sets one.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api<Void> API = new Api<>("Plus.API");
    public static final PeopleApi PeopleApi = new PeopleApi();

    private Plus() {
    }

    public static class PeopleApi {
        private Person signedIn;

        /**
         * The signed-in person, once the client is connected.
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            // Every connected client gets the same person, where the SDK answers for the client's
            // own account.
            return client.isConnected() ? signedIn : null;
        }

        public Person getSignedInPerson() {
            return signedIn;
        }

        /**
         * Signs a person in, or out with null.
         */
        public void setSignedInPerson(Person person) {
            signedIn = person;
        }
    }
}
