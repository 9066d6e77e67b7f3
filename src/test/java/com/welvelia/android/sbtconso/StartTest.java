package com.welvelia.android.sbtconso;

import static org.junit.Assert.assertEquals;

import com.welvelia.android.stubs.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppRunner runner;

    @After
    public void close() {
        runner.close();
    }

    @Test
    public void startShowsLoginThenTheStoredLoginShowsConso() {
        runner = AppRunner.start("");
        BusinessConsoActivity first = (BusinessConsoActivity) runner.activity();
        assertEquals("/cas_authentication", first.currentScreen);
        assertEquals("ended", runner.checks());

        // the next start is no first launch, so the stored login survives and opens /conso
        first.getSessionManager().updateFlag("0612345678", "Azerty123", true);
        runner.act("back");
        runner.act("foreground");
        assertEquals("/conso", ((BusinessConsoActivity) runner.activity()).currentScreen);
    }
}
