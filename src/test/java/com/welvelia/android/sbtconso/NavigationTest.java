/*
 * Drives the app through AppRunner actions (typing, taps, Back and Menu). After each action it
 * checks the activity's current route, the title bar text and which bottom-bar button is selected.
 * The main test walks through the login, the three bar buttons, the help pages and Back through
 * history, ending with Back on /conso finishing the activity. The second test checks that
 * controllerRegistry finds no screen for a bare id.
 */
package com.welvelia.android.sbtconso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welvelia.android.stubs.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bottom bar, title bar, Back and Menu keys, history; the Back target of each first-level and help screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Bottom-bar buttons in order; index i is button i + 1 in assertAfter.
     */
    private static final int[] BUTTONS = {R.id.layout_button1, R.id.layout_button2, R.id.layout_button3};

    private AppRunner runner;

    @After
    public void close() {
        runner.close();
    }

    /** Checks the route, title and the one selected bottom-bar button (1 to 3) after the action. */
    private void assertAfter(String action, String route, String title, int selected) {
        runner.act(action);
        BusinessConsoActivity activity = (BusinessConsoActivity) runner.activity();
        assertEquals(action, route, activity.currentScreen);
        assertEquals(action, title, ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // Only the button whose number equals selected may be selected, so a selected value of 0
        // would require every button to be unselected.
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEquals(action + ", button " + (i + 1), i + 1 == selected, activity.findViewById(BUTTONS[i]).isSelected());
        }
    }

    @Test
    public void barKeysAndHistoryLeadToTheScreensTheActivityDefines() {
        runner = AppRunner.start("");
        runner.act("type:login_field=0612345678");
        runner.act("type:login_password_field=Azerty123");
        // Valid credentials lead to /conso with button 1 selected.
        assertAfter("tap:login_validate", "/conso", "Ma consommation", 1);
        assertAfter("tap:layout_button2", "/settings", "Réglages", 2);
        assertAfter("tap:layout_button3", "/aide", "Aide", 3);
        // Help subpages keep button 3 selected, while their title depends on the page: À propos
        // for the version and legal pages, Aide for options.
        assertAfter("tap:Version", "/aide/version", "À propos", 3);
        assertAfter("back", "/aide", "Aide", 3);
        assertAfter("tap:Options", "/aide/options", "Aide", 3);
        assertAfter("tap:layout_button3", "/aide", "Aide", 3);
        assertAfter("tap:Mentions légales", "/aide/mentions_legales", "À propos", 3);
        // Back on a help page goes back in history, on /aide to /settings, on /settings to /conso
        assertAfter("back", "/aide", "Aide", 3);
        // Menu on /aide leaves the route, title and bar as they are.
        assertAfter("menu", "/aide", "Aide", 3);
        assertAfter("back", "/settings", "Réglages", 2);
        assertAfter("back", "/conso", "Ma consommation", 1);
        assertAfter("tap:layout_button3", "/aide", "Aide", 3);
        assertAfter("tap:layout_button1", "/conso", "Ma consommation", 1);
        assertFalse(runner.activity().isFinishing());
        // Back on /conso, the bottom of the history, finishes the activity.
        runner.act("back");
        assertTrue(runner.activity().isFinishing());
    }

    @Test
    public void aScreenIdWithoutAParentPathFindsNoScreen() {
        runner = AppRunner.start("");
        // findView resolves a path such as /aide, so the bare id aide gives null.
        assertNull(((BusinessConsoActivity) runner.activity()).controllerRegistry.findView("aide"));
    }
}
