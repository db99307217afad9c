/*
 * Checks where StartupActivity sends the user. With no saved session it opens LoginActivity and
 * finishes at once. After signIn it waits for the stub server's catalog, then opens
 * FavoritesActivity.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.w38s.models.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupActivityTest extends ServerTest {

    @Test
    public void signedOutOpensLogin() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();

        assertEquals("com.w38s.LoginActivity", startedClass(nextStarted()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInLoadsCatalogThenOpensFavorites() {
        Prefs prefs = signIn("budi");
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();

        waitFor(activity::isFinishing);
        assertEquals("com.w38s.FavoritesActivity", startedClass(nextStarted()));
        // The token_pln product carries a customer-ID label and pulsa carries none, so both a
        // filled label and a null label are checked after loading.
        assertNotNull(prefs.findProduct("token_pln"));
        assertEquals("No. Meter / ID Pelanggan", prefs.findProduct("token_pln").getCustomerIdLabel());
        assertEquals(null, prefs.findProduct("pulsa").getCustomerIdLabel());
    }
}
