/*
 * Logs in through AppRunner, or stores an enabled login and restarts, then reads the /conso screen
 * as a text dump along with the gauge WebView's last script. The voice line comes first, the right
 * arrow shows the next line, swipes move between cards, and the out-of-plan card's rows expand on
 * tap. It also covers a profile sent to another app, a refused fetch with its degraded gauge, and
 * the answer saved in the database.
 */
package com.welvelia.android.sbtconso.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.stubs.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The consumption at /conso and the remembered login, run as the start command runs the app. */
@RunWith(RobolectricTestRunner.class)
public class ConsoPageTest {

    private AppRunner runner;

    @After
    public void close() {
        runner.close();
    }

    private String login(String login, String password) {
        runner = AppRunner.start("");
        runner.act("type:login_field=" + login);
        runner.act("type:login_password_field=" + password);
        runner.act("tap:login_validate");
        return runner.screen();
    }

    /** Stores an enabled login, then starts the app again as the user does later. */
    private String restartWithStoredLogin(String login, String password) {
        runner = AppRunner.start("");
        ((BusinessConsoActivity) runner.activity()).getSessionManager().updateFlag(login, password, true);
        // Back finishes the activity and foreground brings the app up again, which is when the
        // stored, enabled login is used to fetch without typing.
        runner.act("back");
        runner.act("foreground");
        return runner.screen();
    }

    /** The script the gauge page runs last once loaded. */
    private String gaugeScript() {
        // Robolectric's WebView runs no page, so onPageFinished is called by hand; the script that
        // the page client then loads becomes the last loaded URL, which is read back.
        WebView web = runner.activity().findViewById(R.id.jauge_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void loginShowsEachLineByArrowsAndSwipesThenTheOutOfPlanRows() {
        String screen = login("0612345678", "Azerty123");
        assertEquals("/conso", runner.route());
        // the header's billing date (the account's billing day is the 12th) and last update
        assertTrue(screen, screen.matches("(?s).*Facturation au 12/\\d\\d/\\d{4}\n  Mis à jour le .*"));
        assertTrue(screen, screen.contains("Appels, SMS, MMS\n  Appels 2h\n  (web page file:///android_asset/www/ring1.html)\n  35 min consommés sur 120 min"));
        // 35 min used of 2 h, in seconds, under the included amount's text
        assertEquals("javascript:drawCompteurWithAnim(2100, \"2h\", \"\", false);", gaugeScript());

        // The right arrow moves to the unlimited SMS line, drawn by the degraded gauge script with
        // Illimité instead of a number.
        runner.act("tap:conso_fleche_right");
        assertTrue(runner.screen().contains("SMS / MMS en illimité"));
        assertEquals("javascript:drawDegradedCompteur(\"Illimité\",\"\", false, false);", gaugeScript());
        // Each left swipe moves to the next card: first the Internet card, then the out-of-plan
        // card.
        runner.act("swipe:left");
        assertTrue(runner.screen().contains("Internet Mobile\n  Internet 50 Go"));
        runner.act("swipe:left");
        screen = runner.screen();
        // The card total 7,05 is 4,75 + 2,3; the character classes accept either decimal separator
        // because the default locale is not fixed here.
        assertTrue(screen, screen.matches("(?s).*Hors et au-delà de votre forfait\n  7[.,]05 € HT\n"
                + "  Appels, SMS, MMS\n  Appels vers l'international\n  4[.,]75 € HT\n"
                + "  Internet Mobile\n  Internet à l'étranger\n  2[.,]3 € HT\n  \\(conso_fleche_left\\)\n.*"));
        assertFalse(screen.contains("Facturé en plus de votre forfait"));

        // Tapping a row expands it, showing its amount again and the billed-in-addition line that
        // was absent while the row was collapsed.
        runner.act("tap:Appels vers l'international");
        assertTrue(runner.screen().matches("(?s).*Appels vers l'international\n  4[.,]75 € HT\n  4,75 € HT\n  Facturé en plus de votre forfait\n.*"));
        // the expanded row's view handed on to the other row, as the scrolling list does, shows that
        // row collapsed, and the expanded row again expanded
        ListView list = runner.activity().findViewById(R.id.listView);
        View row = list.getChildAt(0);
        // The expanded state goes with the row's position, not with the recycled view.
        assertEquals(View.GONE, list.getAdapter().getView(1, row, list).findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, row, list).findViewById(R.id.description).getVisibility());
        // Swiping right goes back to the Internet card.
        runner.act("swipe:right");
        assertTrue(runner.screen().contains("Internet Mobile\n  Internet 50 Go"));
    }

    @Test
    public void anotherProfileOffersTheCompanionApp() {
        String screen = login("0611223344", "Bonjour99");
        // This account's profile gets an information dialog pointing to the companion app, and
        // Annuler leaves the user on login.
        assertTrue(screen, screen.contains("Dialog:\n  INFORMATION\n  Ce compte se consulte avec l'application Mon Compte"));
        runner.act("tap:Annuler");
        assertEquals("/cas_authentication", runner.route());
    }

    @Test
    public void aRefusedFetchShowsTheErrorGaugeAndDialog() {
        String screen = restartWithStoredLogin("0612345678", "Ancien123");
        // The fetch with this stored password is refused, giving a failure dialog and the
        // unavailable gauge.
        assertTrue(screen, screen.contains("Dialog:\n  ÉCHEC\n  Service momentanément indisponible"));
        assertEquals("javascript:drawDegradedCompteur('',\"Consommation indisponible\");", gaugeScript());
        runner.act("tap:OK");
        runner.act("swipe:left");
        // After the failure, a swipe still shows no arrows.
        assertFalse(runner.screen().contains("conso_fleche"));
    }

    @Test
    public void aStoredLoginFetchesWithoutTypingAndSavesTheAnswer() {
        String screen = restartWithStoredLogin("0612345678", "Azerty123");
        assertEquals("/conso", runner.route());
        assertTrue(screen, screen.contains("Appels 2h"));
        // The fetched answer is saved in the Data table next to the login, as raw JSON that holds
        // the line titles.
        Cursor c = BusinessConsoApplication.instance.getDatabaseHelper().getReadableDatabase()
                .rawQuery("SELECT msisdn, json_info_conso FROM Data", null);
        assertTrue(c.moveToFirst());
        assertEquals("0612345678", c.getString(0));
        assertTrue(c.getString(1).contains("\"titreEC\":\"Appels 2h\""));
        c.close();
    }
}
