/*
 * Checks Security's tokens against Google accounts and an Android ID set through Robolectric. The
 * test expects -4324325 as the user token when there are no accounts, and the hash of the first
 * e-mail account once accounts exist. A device token, once computed, must not change.
 */
package com.telvavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.provider.Settings;

import com.telvavan.tabletennis.StartedGame;

import org.junit.Test;

public class SecurityTest extends StartedGame
{
    @Test
    public void tokensComeFromTheEmailAccountsAndAStoredDeviceMethod()
    {
        assertEquals(-4324325, Security.getUserToken(mActivity));
        for (String name : new String[] {"ann@example.com", "bob@example.org", "not an address"})
        {
            // Robolectric's AccountManager shadow holds these accounts; the third name is not an
            // e-mail address, and its hash is expected not to verify.
            shadowOf(AccountManager.get(mActivity)).addAccount(new Account(name, "com.google"));
        }
        Security.init(mActivity);
        assertEquals("ann@example.com".hashCode(), Security.getUserToken(mActivity));
        // Any listed e-mail account's hash verifies, not only the one getUserToken returns.
        assertTrue(Security.verifyUserToken(mActivity, "bob@example.org".hashCode()));
        assertFalse(Security.verifyUserToken(mActivity, "not an address".hashCode()));

        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // Computed while ANDROID_ID is null; changing the ID afterwards must leave this token
        // unchanged.
        int device = Security.getDeviceToken(mActivity);
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "later-id");
        assertEquals(device, Security.getDeviceToken(mActivity));

        String name = Security.getDeviceObfuscatedName(mActivity, "save");
        // The name made for key "save" must start with 99 and end with 8578, and a different key
        // must give a different name.
        assertTrue(name, name.startsWith("99") && name.endsWith("8578"));
        assertNotEquals(name, Security.getDeviceObfuscatedName(mActivity, "other"));
    }
}
