/*
 * Drives the app through AppRunner as a user would: it logs in with the remember option, then
 * opens the consumption help page and the version page and compares what is shown with the app's
 * own string resources. It then walks the reset: the first confirmation dialog is cancelled and
 * the process must keep running. A value is seeded in the application-manager info preferences,
 * and the second dialog is confirmed. The test then checks that the process ended with code 2, the
 * stored flag and the seeded value are gone, and an alarm is scheduled that relaunches
 * BusinessConsoActivity.
 */
package com.welvelia.android.sbtconso.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.dataaccess.FlagRepository;
import com.welvelia.android.stubs.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The help pages, the version page and the reset that asks, cleans and restarts. */
@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {

    private final BusinessConsoApplication app = (BusinessConsoApplication) RuntimeEnvironment.getApplication();
    private AppRunner runner;

    @After
    public void close() {
        runner.close();
    }

    private boolean shows(String text) {
        // Both the screen dump and the expected text have each run of whitespace turned into one
        // space, so a line break in wrapped text still matches; for example "a\n  b" and "a b"
        // both become "a b".
        return runner.screen().replaceAll("\\s+", " ").contains(text.replaceAll("\\s+", " "));
    }

    @Test
    public void helpPagesShowTheirTextsAndResetCleansAndRestarts() throws PackageManager.NameNotFoundException {
        runner = AppRunner.start("");
        runner.act("type:login_field=0612345678");
        runner.act("type:login_password_field=Azerty123");
        runner.act("tap:login_remember");
        runner.act("tap:login_validate");
        runner.act("tap:Aide");
        runner.act("tap:Ma consommation");
        assertTrue(shows(app.getString(R.string.help_conso_data_description)));
        runner.act("back");
        runner.act("tap:Version");
        // The expected message is formatted with the installed package's versionName, so this
        // check follows whatever version the build carries.
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(shows(app.getString(R.string.help_version_message, versionName)));
        runner.act("back");

        runner.act("tap:Réinitialisation");
        runner.act("tap:Réinitialiser");
        // Cancelling must leave the app running, which ended() confirms before the real reset is
        // tried.
        runner.act("tap:Annuler");
        assertFalse(runner.ended());
        SharedPreferences info = app.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        // This key is seeded so the last checks can prove that the reset also clears the
        // application-manager info preferences; commit() writes it synchronously, so it is stored
        // before the reset runs.
        info.edit().putInt("com.welvelia.android.applicationmanager.nps.x", 1).commit();
        runner.act("tap:Réinitialiser");
        runner.act("tap:Confirmer");

        assertEquals(Integer.valueOf(2), runner.exitCode());
        assertNull(new FlagRepository(app).getFlag());
        assertFalse(info.contains("com.welvelia.android.applicationmanager.nps.x"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The restart is checked through the next alarm's PendingIntent, whose saved intent must
        // target the main activity.
        ShadowAlarmManager.ScheduledAlarm relaunch = alarms.getNextScheduledAlarm();
        assertNotNull(relaunch);
        Intent launch = shadowOf(relaunch.operation).getSavedIntent();
        assertEquals(BusinessConsoActivity.class.getName(), launch.getComponent().getClassName());
    }
}
