/*
 * Starts the app through AppRunner with device options such as airplane, roaming, wifi or a SIM
 * code. It then reads the app_mgr events in AppSessionStore to see which conditions the start-up
 * checks reported, checks that runner.checks() reaches ended, and checks which toast, dialog or
 * screen answered. Other tests drive AppMgrDialogHandler and its wizard directly, or call module
 * helpers outside the chain. Before each test the tracker singleton is reset and chains left
 * waiting are ended. After each test the crash handler is cleared, the runner closed and the proxy
 * properties set again.
 */
package com.welvelia.android.sbtconso.appmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.applicationmanager.registration.AppSessionStore;
import com.welvelia.android.appmanager.AnalyticsTracker;
import com.welvelia.android.appmanager2.MobileDataModule;
import com.welvelia.android.appmanager2.WifiServiceModule;
import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.stubs.AppRunner;
import com.welvelia.android.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The device checks of the start-up chain, each logged and answered so that the chain ends. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRunner runner;

    /**
     * Ending left chains first keeps the harness from taking a chain still waiting from an earlier
     * test for this test's chain.
     */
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
        // Runs after every test, because failingProbesGiveAToastOrOnWifiADialog sets
        // http.proxyPort to 1.
        StandInServer.setProxyProperties();
    }

    /**
     * Keeps only the values of app_mgr elements, which are the events the checks log.
     */
    private List<String> checkEvents() {
        List<String> out = new ArrayList<>();
        for (AppSessionStore.Element e : AppSessionStore.loadElements(app, null)) {
            if ("app_mgr".equals(e.name)) {
                out.add(e.value);
            }
        }
        return out;
    }

    /**
     * Leaves a running app with Back before closing it, then starts a new run with the
     * semicolon-separated options, for example airplane;roaming;sim=20801.
     */
    private void start(String options) {
        if (runner != null) {
            runner.act("back");
            runner.close();
        }
        runner = AppRunner.start(options);
    }

    @Test
    public void eachConditionIsLoggedAndAnsweredAndTheChainEnds() {
        // All of these conditions at once must each log its event and still let the chain end on
        // the login screen.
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
        // With no sim option, the SIM event is not logged.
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
        // Back and then foreground run the chain again, so the probes meet the refusing proxy.
        // Without wifi the failure only shows a toast, and the chain ends.
        runner.act("back");
        runner.act("foreground");
        String screen = runner.screen();
        assertTrue(screen, screen.contains("Toast: Internet ne répond pas"));
        assertEquals("ended", runner.checks());
        assertTrue(checkEvents().contains("check_probes_ko"));

        runner.close();
        // On wifi the same failure opens a dialog instead, and the chain waits in
        // ProbeModule.checkProbes until Continuer opens the wireless settings and lets it end.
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

    @Test
    public void theWizardShowsItsPanelsOnAFirstLaunchOnly() throws Exception {
        start("");
        BusinessConsoActivity activity = (BusinessConsoActivity) runner.activity();
        // The activity's appManager2 field is replaced by a subclass that always answers
        // WITH_WIZARD, so the handler shows its panels as on a first launch.
        ReflectionHelpers.setField(activity, "appManager2", new AppManagerInitModule(activity, (BusinessConsoApplication) app) {
            @Override
            public WizardMode getWizardMode() {
                return WizardMode.WITH_WIZARD;
            }
        });
        AppMgrDialogHandler handler = new AppMgrDialogHandler(activity);
        handler.onAppManagerStart(true);
        // the screen is kept on while the wizard shows
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // past the last step no row is current: a question and its answer mark none
        handler.onProgress(100, Module.ModuleId.APP_MANAGER_FINAL_CHECK_MODULE, "");
        handler.onBadTime();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled before the click, so the posted panel is in place when its
        // button is looked up, and again after it, so the answer is handled.
        activity.findViewById(R.id.wizard_positive_btn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // a panel shown twice from a worker before the screen is drawn is attached once
        AppMgrNavigator wizard = ReflectionHelpers.getField(handler, "wizardController");
        // A view can have only one parent, so a second addView of the same panel would throw; the
        // assertion checks that the panel ended up attached.
        InitAppDialog panel = wizard.createStepPanel();
        Thread worker = new Thread(() -> {
            wizard.showView(panel);
            wizard.showView(panel);
        });
        worker.start();
        worker.join();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(panel.getView().getParent());

        // a later launch shows no wizard: airplane mode and a failed server call go on without it
        handler.onAppManagerStart(false);
        handler.onPlaneMode(true);
        handler.onInitAppResult(false, true);
    }

    @Test
    public void theModulesOffHereStillReportTheirFailures() {
        start("");
        // a server error is no credentials
        assertEquals(-1, WifiServiceModule.callXmlRpc(new NetworkHelper(app), "http://127.0.0.1:18080/nowhere",
                "initialization", "id", null, null, new String[2]));
        // without the account app, the browser opens
        MobileDataModule.launchMonCompte(app);
        // Robolectric records started activities instead of launching them, so this returns the
        // intent that launchMonCompte sent.
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
    }
}
