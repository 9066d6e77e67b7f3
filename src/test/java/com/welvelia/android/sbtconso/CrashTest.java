package com.welvelia.android.sbtconso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.welvelia.android.applicationmanager.registration.AppSessionStore;
import com.welvelia.android.stubs.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An uncaught exception or a handled error is logged, shows the crash dialog, and Close ends the process. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    private AppRunner runner;

    @After
    public void close() {
        // the app's crash handlers end the process: none may outlive the test
        Thread.setDefaultUncaughtExceptionHandler(null);
        runner.close();
    }

    /** The ended process's threads fail as they stop: they must do it while its exit is trapped. */
    private static void settleTheEndedProcess() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void anUncaughtExceptionIsLoggedShownAndCloseEndsTheProcess() {
        runner = AppRunner.start("");
        new Handler(Looper.getMainLooper()).post(() -> {
            throw new IllegalStateException("boom");
        });
        runner.act("wait:200");
        String screen = runner.screen();
        assertTrue(screen, screen.contains("L'application va se fermer."));

        String logged = null;
        for (AppSessionStore.Element e : AppSessionStore.loadElements(RuntimeEnvironment.getApplication(), null)) {
            if ("uncaught_exception".equals(e.value)) {
                logged = e.state;
            }
        }
        // the trace is shortened for the log
        assertTrue(logged, logged.startsWith("java.lang.IllegalStateE: boom"));
        assertTrue(logged, logged.length() <= 300);

        runner.act("tap:Fermer");
        assertEquals(Integer.valueOf(10), runner.exitCode());
        settleTheEndedProcess();
    }

    @Test
    public void handleErrorLogsAnOutOfMemoryApart() {
        runner = AppRunner.start("");
        ((BusinessConsoActivity) runner.activity()).handleError(new OutOfMemoryError("full"));
        runner.act("wait:200");
        String screen = runner.screen();
        assertTrue(screen, screen.contains("L'application va se fermer."));
        boolean logged = false;
        for (AppSessionStore.Element e : AppSessionStore.loadElements(RuntimeEnvironment.getApplication(), null)) {
            logged |= "error".equals(e.name) && "out_of_memory".equals(e.value);
        }
        assertTrue(logged);
        runner.act("tap:Fermer");
        assertEquals(Integer.valueOf(10), runner.exitCode());
        settleTheEndedProcess();
    }
}
