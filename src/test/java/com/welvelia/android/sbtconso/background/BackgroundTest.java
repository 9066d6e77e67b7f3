/*
 * Drives the app through a runner. Sending it to the background schedules an alarm about fifteen
 * minutes ahead that carries the background action, and returning to the foreground cancels that
 * alarm. Letting a newly scheduled alarm fire finishes the activity.
 */
package com.welvelia.android.sbtconso.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.welvelia.android.stubs.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app left in the background is closed after the delay, unless it comes back first. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private AppRunner runner;

    @After
    public void close() {
        runner.close();
    }

    @Test
    public void backgroundAlarmClosesTheActivityUnlessTheAppComesBack() {
        // The shadow is taken before the app starts, so it can see the alarm that the background
        // step schedules.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        runner = AppRunner.start("");
        runner.act("background");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals("com.welvelia.android.common.BACKGROUND", shadowOf(alarm.operation).getSavedIntent().getAction());
        long delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        // The lower bound leaves room for the clock time that passes between scheduling and this
        // read.
        assertTrue("delay " + delay, delay > 14 * 60 * 1000 && delay <= 15 * 60 * 1000);

        runner.act("foreground");
        // No pending alarm shows that the return to the foreground cancelled the one checked
        // above.
        assertNull(alarms.getNextScheduledAlarm());

        runner.act("background");
        runner.act("alarm");
        assertTrue(runner.activity().isFinishing());
        assertFalse(runner.ended());
    }
}
