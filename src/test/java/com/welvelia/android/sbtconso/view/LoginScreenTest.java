/*
 * Drives the login, forgotten-password, settings and change-password screens through AppRunner.
 * The runner starts the app, types into fields, taps views by id or text, and reads back the route
 * and a text dump of the screen. Assertions check both what is shown and what the session manager
 * and the account service hold afterwards. Each test starts the app fresh, and the runner is
 * closed after it.
 */
package com.welvelia.android.sbtconso.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.data.model.Option;
import com.welvelia.android.sbtconso.exception.DetailedError;
import com.welvelia.android.sbtconso.http.json.AccountService;
import com.welvelia.android.stubs.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in, forgot password, change password, settings; the local login and password checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private AppRunner runner;

    @After
    public void close() {
        // The null check covers a test that fails before it starts the app.
        if (runner != null) {
            runner.close();
        }
    }

    private BusinessConsoActivity activity() {
        return (BusinessConsoActivity) runner.activity();
    }

    /** Taps the button and returns what the screen then shows. */
    private String tap(String what) {
        runner.act("tap:" + what);
        return runner.screen();
    }

    /**
     * Starts a fresh app and submits the fixed login with the given password; tapping
     * login_remember before validating is what makes the session manager keep the account.
     */
    private void login(String password, boolean remember) {
        runner = AppRunner.start("");
        runner.act("type:login_field=0612345678");
        runner.act("type:login_password_field=" + password);
        if (remember) {
            runner.act("tap:login_remember");
        }
        runner.act("tap:login_validate");
    }

    @Test
    public void loginOpensConsoAndRemembersTheAccount() {
        login("Azerty123", true);
        assertEquals("/conso", runner.route());
        // the conso screen was fetched with the typed credentials
        assertTrue(runner.screen().contains("35 min consommés sur 120 min"));
        // The remembered flag holds the login as its code and the password as its label, and is
        // enabled.
        Option stored = activity().getSessionManager().getFlag();
        assertEquals("0612345678", stored.getCode());
        assertEquals("Azerty123", stored.getLabel());
        assertTrue(stored.isEnabled());
    }

    @Test
    public void localChecksAndRefusedCredentialsShowTheirCodedDialog() {
        runner = AppRunner.start("");
        // The local checks run in this order: empty login, empty password, then the login's
        // format. Each shows its dialog before any server call, and OK closes it before the next
        // try.
        assertTrue(tap("login_validate").contains("Saisissez votre identifiant."));
        runner.act("tap:OK");
        runner.act("type:login_field=0612345678");
        assertTrue(tap("login_validate").contains("Saisissez votre mot de passe."));
        runner.act("tap:OK");
        runner.act("type:login_password_field=Faux");
        // The ten-digit 1234567890 is refused like the five-digit number, so length alone does not
        // pass the check.
        for (String badNumber : new String[] {"06123", "1234567890"}) {
            runner.act("type:login_field=" + badNumber);
            assertTrue(badNumber, tap("login_validate").contains("L'identifiant doit être un numéro à 10 chiffres."));
            runner.act("tap:OK");
        }
        runner.act("type:login_field=0612345678");
        // Only a well-formed login reaches the server; its refusal keeps the login route and
        // stores no account.
        String screen = tap("login_validate");
        assertTrue(screen.contains("ERREUR") && screen.contains("Identifiant ou mot de passe incorrect."));
        assertEquals("/cas_authentication", runner.route());
        assertNull(activity().getSessionManager().getFlag());
        // closed in the background with the dialog open, the app shows it again at the next refusal
        runner.act("background");
        runner.act("alarm");
        runner.act("foreground");
        runner.act("type:login_field=0612345678");
        runner.act("type:login_password_field=Faux");
        assertTrue(tap("login_validate").contains("Identifiant ou mot de passe incorrect."));
        // ErrorDialogHelper keeps an open dialog's code for the whole process
        runner.act("tap:OK");
    }

    @Test
    public void forgotPasswordSendsItOrShowsTheCodedErrorAndBackReturnsToLogin() {
        runner = AppRunner.start("");
        runner.act("tap:login_forgot_link");
        assertEquals("/settings/forgotPwd", runner.route());
        // The forgotten-password screen reuses the login field and the login_validate button.
        runner.act("type:login_field=0699999999");
        assertTrue(tap("login_validate").contains("Compte inconnu ou désactivé."));
        runner.act("tap:OK");
        runner.act("type:login_field=0698765432");
        // Once its dialog is closed, a sent password returns the user to the login route.
        assertTrue(tap("login_validate").contains("Un nouveau mot de passe vous a été envoyé par SMS."));
        runner.act("tap:OK");
        assertEquals("/cas_authentication", runner.route());

        runner.act("tap:login_forgot_link");
        // Back from the forgotten-password screen returns to login without finishing the activity.
        runner.act("back");
        assertEquals("/cas_authentication", runner.route());
        assertFalse(activity().isFinishing());
        // Back on the login step leaves the app
        runner.act("back");
        assertTrue(activity().isFinishing());
    }

    @Test
    public void changePasswordFromSettingsMakesTheNewOneTheAcceptedOne() throws DetailedError {
        login("Azerty123", true);
        runner.act("tap:Réglages");
        // The login was remembered, so settings shows its number.
        assertTrue(runner.screen().contains("0612345678"));
        runner.act("tap:settings_modify_pwd");
        assertEquals("/settings/modifyPwd", runner.route());
        // The second button stays hidden on the change-password screen.
        assertEquals(View.GONE, activity().findViewById(R.id.layout_button2).getVisibility());
        runner.act("type:login_current_password_field=Azerty123");
        runner.act("type:login_new_password_field=Nouveau12");
        runner.act("type:login_confirm_password_field=Nouveau12");
        assertTrue(tap("login_validate").contains("Votre mot de passe a été modifié."));
        runner.act("tap:OK");
        assertEquals("/settings", runner.route());

        // A successful change also updates the stored password, and the account service then
        // accepts only the new one.
        assertEquals("Nouveau12", activity().getSessionManager().getFlag().getLabel());
        assertNotNull(AccountService.createToken("0612345678", "Nouveau12"));
        try {
            AccountService.createToken("0612345678", "Azerty123");
            fail("the old password is still accepted");
        } catch (DetailedError e) {
            assertEquals(-32, e.code);
        }

        runner.act("tap:settings_modify_pwd");
        // Back from the change-password screen returns to settings.
        runner.act("back");
        assertEquals("/settings", runner.route());
    }

    @Test
    public void changePasswordChecksItsFieldsThenLeavesValidityToTheServer() {
        login("Azerty123", false);
        runner.act("tap:Réglages");
        // Without login_remember, settings reports that no account is stored.
        assertTrue(runner.screen().contains("Aucun compte mémorisé"));
        runner.act("tap:settings_modify_pwd");
        // With every field empty, the message is about the passwords entered; with only the
        // current one filled, it asks for a new one; then it checks that the two new ones match.
        assertTrue(tap("login_validate").contains("Vérifiez les mots de passe saisis."));
        runner.act("tap:OK");
        runner.act("type:login_current_password_field=Azerty123");
        assertTrue(tap("login_validate").contains("Saisissez un nouveau mot de passe."));
        runner.act("tap:OK");
        runner.act("type:login_new_password_field=Nouveau12");
        runner.act("type:login_confirm_password_field=Nouveau13");
        assertTrue(tap("login_validate").contains("Les deux mots de passe ne correspondent pas."));
        runner.act("tap:OK");
        // the same password again is the server's to refuse
        runner.act("type:login_new_password_field=Azerty123");
        runner.act("type:login_confirm_password_field=Azerty123");
        assertTrue(tap("login_validate").contains("Ce mot de passe a déjà été utilisé."));
        // A server refusal leaves the user on the change-password screen.
        assertEquals("/settings/modifyPwd", runner.route());
        runner.act("tap:OK");
    }
}
