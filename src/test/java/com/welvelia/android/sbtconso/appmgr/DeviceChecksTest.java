package com.welvelia.android.sbtconso.appmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welvelia.android.applicationmanager.registration.AppSessionStore;
import com.welvelia.android.appmanager.AnalyticsTracker;
import com.welvelia.android.stubs.AppRunner;
import com.welvelia.android.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J3: the device checks of the start-up chain, each logged and answered so that the chain ends. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRunner runner;

    @Before
    public void phone() {
        ReflectionHelpers.setStaticField(AnalyticsTracker.class, "instance", null);
        ServerConfigurationTest.endLeftChains();
    }

    @After
    public void close() {
        // the app's crash handlers end the process: none may outlive the test
        Thread.setDefaultUncaughtExceptionHandler(null);
        runner.close();
        StandInServer.setProxyProperties();
    }

    private List<String> checkEvents() {
        List<String> out = new ArrayList<>();
        for (AppSessionStore.Element e : AppSessionStore.loadElements(app, null)) {
            if ("app_mgr".equals(e.name)) {
                out.add(e.value);
            }
        }
        return out;
    }

    private void start(String options) {
        if (runner != null) {
            runner.act("back");
            runner.close();
        }
        runner = AppRunner.start(options);
    }

    @Test
    public void eachConditionIsLoggedAndAnsweredAndTheChainEnds() {
        start("airplane;roaming;sim=20801");
        assertEquals(runner.screen(), "ended", runner.checks());
        assertEquals("/cas_authentication", runner.route());
        List<String> events = checkEvents();
        for (String e : new String[] {"plane_mode", "roaming_with_data_disabled", "not_sfr_sim_card", "insufficient_bearer"}) {
            assertTrue(events.toString(), events.contains(e));
        }
    }

    @Test
    public void onlyAnotherOperatorsSimIsReported() {
        start("");
        assertFalse(checkEvents().contains("not_sfr_sim_card"));
        // the 64710 SIM makes the check wait for the answer
        start("sim=64710");
        assertEquals(runner.screen(), "ended", runner.checks());
        assertTrue(checkEvents().contains("not_sfr_sim_card"));
    }

    @Test
    public void failingProbesGiveAToastOrOnWifiADialog() {
        start("");
        // the probes' proxy refuses from now on
        System.setProperty("http.proxyPort", "1");
        runner.act("back");
        runner.act("foreground");
        String screen = runner.screen();
        assertTrue(screen, screen.contains("Toast: Internet ne répond pas"));
        assertEquals("ended", runner.checks());
        assertTrue(checkEvents().contains("check_probes_ko"));

        runner.close();
        runner = AppRunner.start("wifi");
        System.setProperty("http.proxyPort", "1");
        runner.act("back");
        runner.act("foreground");
        screen = runner.screen();
        assertTrue(screen, screen.contains("par le wifi"));
        assertEquals("waiting in ProbeModule.checkProbes", runner.checks());
        runner.act("tap:Continuer");
        assertTrue(runner.screen().contains("WIRELESS_SETTINGS"));
        assertEquals("ended", runner.checks());
    }
}
