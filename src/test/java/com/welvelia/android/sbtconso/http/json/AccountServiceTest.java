package com.welvelia.android.sbtconso.http.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvelia.android.sbtconso.exception.DetailedError;
import com.welvelia.android.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AccountService's mapping of the account service's error names to DetailedError codes. */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

    /**
     * Lets a lambda throw the checked DetailedError, which a Runnable cannot.
     */
    private interface Call {
        void run() throws DetailedError;
    }

    @Before
    public void server() {
        StandInServer.start();
        StandInServer.setProxyProperties();
    }

    @After
    public void reset() {
        StandInServer.start().getData().reset();
    }

    /**
     * The AssertionError from fail is not a DetailedError, so it escapes the catch, and a call
     * that succeeds fails the test.
     */
    private static void assertCode(int expected, Call call) {
        try {
            call.run();
            fail("no error, expected " + expected);
        } catch (DetailedError e) {
            assertEquals(expected, e.code);
        }
    }

    @Test
    public void resetPasswordMapsTheServersErrors() throws DetailedError {
        assertCode(-45, () -> AccountService.resetPassword(""));
        assertCode(-37, () -> AccountService.resetPassword("0699999999"));
        assertTrue(AccountService.resetPassword("0698765432"));
    }

    @Test
    public void changePasswordMapsTheServersErrors() throws DetailedError {
        assertCode(-37, () -> AccountService.changePassword("0699999999", "Azerty123", "Nouveau12"));
        assertCode(-41, () -> AccountService.changePassword("0612345678", "Faux", "Nouveau12"));
        assertCode(-44, () -> AccountService.changePassword("0612345678", "Azerty123", "Azerty123"));
        assertCode(-42, () -> AccountService.changePassword("0612345678", "Azerty123", "court"));
        // After this success the account's password is Nouveau12, which is why the next call
        // passes it as the current password.
        assertTrue(AccountService.changePassword("0612345678", "Azerty123", "Nouveau12"));
        // an empty answer is no success
        StandInServer.start().getData().set("changePasswordAnswer", "empty");
        assertCode(-30, () -> AccountService.changePassword("0612345678", "Nouveau12", "Autre123"));
    }
}
