/*
 * Tests SocialProfileFetcher. It fills the shared UserProfile from Facebook when that is enabled
 * and readable, otherwise from Google Plus, and it works out the age from the birthday. The
 * Facebook and Play services classes used here offer test setters, so each test chooses the token,
 * the registered profile, the signed-in person and the services status. freshState resets the
 * fetcher's private static flags by reflection and clears the profile fields, because both outlive
 * a single test.
 */
package com.tellalin.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.tellalin.app.pokktsdk.util.SdkSettings;
import com.tellalin.sdk.models.UserProfile;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.Period;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialProfileFetcherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UserProfile profile = UserProfile.getInstance();
    /**
     * The expected age is computed from the test birthday and today's date, so the assertion holds
     * on any run date.
     */
    private final String age = String.valueOf(Period.between(LocalDate.of(1990, 7, 14), LocalDate.now()).getYears());

    @Before
    public void freshState() throws Exception {
        for (String name : new String[]{"facebookAvailable", "googlePlusFallback"}) {
            Field field = SocialProfileFetcher.class.getDeclaredField(name);
            field.setAccessible(true);
            // Sets facebookAvailable to true and googlePlusFallback to false.
            field.set(null, name.equals("facebookAvailable"));
        }
        GooglePlusProfileFetcher.googlePlusEnabled = true;
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        Plus.PeopleApi.setSignedInPerson(null);
        AccessToken.setCurrentAccessToken(new AccessToken("token-1"));
        // The chained assignment clears five fields to null; id is left as it was.
        profile.name = profile.gender = profile.birthday = profile.age = profile.relationshipStatus = null;
    }

    private void fetch() {
        SocialProfileFetcher.fetchSocialProfile(app);
        // Idling the main looper runs whatever the fetch posted there, so the profile is filled
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void facebookFillsTheProfile() throws Exception {
        FacebookSdk.registerProfile("token-1", new JSONObject().put("id", "42").put("name", "Ana Lee").put("gender", "female")
                .put("birthday", "07/14/1990").put("relationship_status", "Married"));

        fetch();

        assertEquals("42", profile.id);
        assertEquals("Ana Lee", profile.name);
        assertEquals("female", profile.gender);
        assertEquals("07/14/1990", profile.birthday);
        assertEquals(age, profile.age);
        assertEquals("Married", profile.relationshipStatus);
    }

    @Test
    public void googlePlusFillsTheProfileWhenFacebookIsOffOrUnreadableAndOnlyOnce() {
        SdkSettings.getInstance(app).setFacebookEnabled(false);
        // The person's numeric fields come back in the profile as FEMALE and MARRIED, and its
        // birthday yields the same age.
        Plus.PeopleApi.setSignedInPerson(new Person(new Person.Name("Ana", "Lee"), "annie", "A. Lee", 1, "1990-07-14", 3));

        fetch();

        assertEquals("Ana Lee", profile.name);
        assertEquals("FEMALE", profile.gender);
        assertEquals("1990-07-14", profile.birthday);
        assertEquals(age, profile.age);
        assertEquals("MARRIED", profile.relationshipStatus);
        // A successful Google Plus read turns off its own flag, so the next fetch ignores the new
        // signed-in person and the name stays unchanged.
        assertFalse(GooglePlusProfileFetcher.googlePlusEnabled);
        Plus.PeopleApi.setSignedInPerson(new Person(null, "annie", "A. Lee", 0, null, 9));
        fetch();
        assertEquals("Ana Lee", profile.name);

        // Facebook on, but no profile for the token: its answer is unreadable
        SdkSettings.getInstance(app).setFacebookEnabled(true);
        AccessToken.setCurrentAccessToken(new AccessToken("token-without-profile"));
        // With Google Plus enabled again, the fallback runs after the unreadable Facebook answer.
        // The person has no name object, so the name comes from its second argument, and codes 0
        // and 9 read back as MALE and OTHER.
        GooglePlusProfileFetcher.googlePlusEnabled = true;
        fetch();
        assertEquals("annie", profile.name);
        assertEquals("MALE", profile.gender);
        assertEquals("OTHER", profile.relationshipStatus);
    }

    @Test
    public void missingPlayServicesSwitchesGooglePlusOff() {
        SdkSettings.getInstance(app).setFacebookEnabled(false);
        // With Play services reported missing, the fetcher switches Google Plus off and leaves the
        // profile empty.
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);

        fetch();

        assertFalse(GooglePlusProfileFetcher.googlePlusEnabled);
        assertEquals(null, profile.name);
    }
}
