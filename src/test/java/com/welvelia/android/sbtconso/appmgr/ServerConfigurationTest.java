/*
 * Starts the app through AppRunner with server: options that shape the init-app answer, then
 * checks their effects. These are the consumption screen's cards and service URL, the dialog and
 * outcome of each check action, the clock check, and the NPS choice over successive launches. They
 * also cover the other apps stored and the stored login being wiped on a first launch or a SIM
 * change. The config and app-list handlers are also run directly, to show that one parse leaves
 * nothing in another. Chains left waiting under finished activities are interrupted after each
 * test.
 */
package com.welvelia.android.sbtconso.appmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welvelia.android.app.module.AppManagerSettings;
import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.appmanager2.CompatibilityModule2;
import com.welvelia.android.model.SearchResult;
import com.welvelia.android.parser.AppListHandler;
import com.welvelia.android.parser.ConfigHandler;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.settings.AppSettings;
import com.welvelia.android.stubs.AppRunner;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Collections;

/** The init-app server's configuration and check action, server time, NPS, other apps, first launch and SIM change. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigurationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRunner runner;

    @After
    public void close() {
        // the app's crash handlers end the process: none may outlive the test
        Thread.setDefaultUncaughtExceptionHandler(null);
        // runner is still null when a test fails before starting the app.
        if (runner != null) {
            runner.close();
        }
        endLeftChains();
    }

    /**
     * Ends the check chains that earlier runs left waiting under finished activities (a refused
     * upgrade, a black-listed device): the harness would take them for the current chain.
     */
    static void endLeftChains() {
        // Runs up to 100 rounds, 20 ms apart. Each round interrupts every waiting ModuleManager_
        // thread and stops once a round finds none, so a chain that goes back to waiting after an
        // interrupt is caught in the next round.
        for (int i = 0; i < 100; i++) {
            boolean left = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only threads in WAITING are interrupted; a running chain or one in a timed wait
                // is left alone.
                if (t.getName().startsWith("ModuleManager_") && t.getState() == Thread.State.WAITING) {
                    t.interrupt();
                    left = true;
                }
            }
            if (!left) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // If the caller itself is interrupted, the cleanup stops early.
                return;
            }
        }
    }

    /** Starts the app again, after leaving the last run with Back as a user would. */
    private String start(String options) {
        if (runner != null) {
            // Some runs end with the activity already finishing, after Quitter or Installer, so
            // Back is sent only to a live one.
            if (!runner.activity().isFinishing()) {
                runner.act("back");
            }
            runner.close();
        }
        runner = AppRunner.start(options);
        // Returns the first screen of the new run, so a test can check the dialog it opens with.
        return runner.screen();
    }

    private BusinessConsoActivity activity() {
        return (BusinessConsoActivity) runner.activity();
    }

    @Test
    public void theServersConfigurationShapesTheConsumptionScreen() {
        // Two server conf values: a title for the data card, and a cardOrder of data,voice,hors
        // that puts data first.
        start("server:conf.cardDataTitle=Données du serveur;server:conf.cardOrder=data,voice,hors");
        runner.act("type:login_field=0612345678");
        runner.act("type:login_password_field=Azerty123");
        runner.act("tap:login_validate");
        String screen = runner.screen();
        assertEquals(runner.screen(), "/conso", runner.route());
        // the data card comes first, under the server's title
        assertTrue(screen, screen.contains("Données du serveur"));
        assertFalse(screen, screen.contains("Appels, SMS, MMS"));
        // The service URL ends with the msisdn placeholder in percent-encoded form, %25%40 being
        // %@.
        assertTrue(activity().getConfigurationManager().getServiceUrl().endsWith("/infoconso?msisdn=%25%40"));
    }

    @Test
    public void eachCheckActionGetsItsDialogAndItsAnswer() {
        // the optional upgrade is offered countInteraction times, then no more
        String screen = start("server:recommendedVersion=99;server:countInteraction=1");
        assertTrue(screen, screen.contains("Une nouvelle version"));
        // Plus tard dismisses the offer and lets the chain end with the activity alive. With
        // countInteraction 1, the next start no longer offers the upgrade.
        runner.act("tap:Plus tard");
        assertEquals(runner.screen(), "ended", runner.checks());
        assertFalse(activity().isFinishing());
        screen = start("server:recommendedVersion=99;server:countInteraction=1");
        assertFalse(screen, screen.contains("Une nouvelle version"));
        assertEquals(runner.screen(), "ended", runner.checks());

        // the answers below end the activity and leave the check chain waiting
        screen = start("server:blacklistedDevices=robolectric");
        // A blacklisted device gets only Quitter, with no Installer, and the app is then recorded
        // as blocked.
        assertTrue(screen, screen.contains("Votre mobile n'est pas compatible"));
        assertFalse(screen, screen.contains("[Installer]"));
        runner.act("tap:Quitter");
        assertTrue(activity().isFinishing());
        assertTrue(AppInfoPrefs.isApplicationBlocked(app));

        // A minimum version above the app's offers Installer, which opens a VIEW intent on a
        // market: address and finishes the activity.
        screen = start("server:minVersion=99");
        assertTrue(screen, screen.contains("plus prise en charge"));
        runner.act("tap:Installer");
        screen = runner.screen();
        assertTrue(screen, screen.contains("opened another app: Intent { act=android.intent.action.VIEW dat=market:"));
        assertTrue(activity().isFinishing());

    }

    @Test
    public void aClockMoreThanTenMinutesOffAsksBeforeGoingOn() {
        // The clock option is an offset in seconds against the ten-minute limit of 600: 590 stays
        // inside it and raises no question, while -610 is past it in the other direction.
        String screen = start("clock=590");
        assertFalse(screen, screen.contains("semble fausse"));
        assertEquals(runner.screen(), "ended", runner.checks());

        screen = start("clock=-610");
        assertTrue(screen, screen.contains("semble fausse"));
        // The chain waits in TimeModule.action until the question is answered.
        assertEquals("waiting in TimeModule.action", runner.checks());
        runner.act("tap:Continuer");
        assertEquals(runner.screen(), "ended", runner.checks());
    }

    @Test
    public void npsComesAtTheServersLaunchCountsAndOtherAppsAreKept() throws Exception {
        // Across three starts with the same polls, the first selects NPS_X, the second NPS_Y, and
        // the third has no NPS left.
        start("server:polls=NPS:1,NPS:2");
        CompatibilityModule2 nps = (CompatibilityModule2) activity().getTaskManager().getModule(CompatibilityModule2.class);
        assertEquals(AppManagerSettings.NpsType.NPS_X, nps.getNpsType());
        // The other apps from the answer are kept in this preferences file under their package
        // name. The value starts with the store address, followed by a comma.
        String apps = app.getSharedPreferences("com.welvelia.android.applicationmanager.applicationdatatask", 0)
                .getString("com.welvelia.android.moncompte", "");
        assertTrue(apps, apps.startsWith("market://details?id=com.welvelia.android.moncompte,"));

        start("server:polls=NPS:1,NPS:2");
        nps = (CompatibilityModule2) activity().getTaskManager().getModule(CompatibilityModule2.class);
        assertEquals(AppManagerSettings.NpsType.NPS_Y, nps.getNpsType());

        start("server:polls=NPS:1,NPS:2");
        nps = (CompatibilityModule2) activity().getTaskManager().getModule(CompatibilityModule2.class);
        assertFalse(nps.hasNps());
    }

    @Test
    public void aFirstLaunchOrAnotherSimWipesTheStoredLogin() {
        start("");
        // updateFlag stores a login, and the next start is no first launch, so the login survives
        // and opens /conso.
        activity().getSessionManager().updateFlag("0612345678", "Azerty123", true);
        start("");
        assertEquals(runner.screen(), "/conso", runner.route());

        // another SIM counts as a first launch again: the stored login is gone
        start("sim=20801");
        assertEquals("/cas_authentication", runner.route());
        assertEquals(runner.screen(), "ended", runner.checks());
    }

    /** Parses as AppInitializer does; a document cut short ends the parse, as a dropped answer does. */
    private static void parse(DefaultHandler handler, String xml) throws Exception {
        XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        xr.setFeature("http://xml.org/sax/features/namespaces", true);
        xr.setContentHandler(handler);
        try {
            xr.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException cutShort) {
        }
    }

    @Test
    public void eachAnswerIsParsedOnItsOwn() throws Exception {
        // another answer being parsed, halfway through its message
        ConfigHandler other = new ConfigHandler();
        // The other handler gets its events by hand and is never finished. config's action must
        // read OK alone, with none of that handler's text before it.
        other.startElement("", "message", "message", new AttributesImpl());
        other.characters("Une nouvelle".toCharArray(), 0, 12);
        ConfigHandler config = new ConfigHandler();
        parse(config, "<response ts=\"1\"><check><action>OK</action></check></response>");
        assertEquals("OK", config.getConfig().status.code);

        // an answer cut short inside a branch
        parse(new AppListHandler(), "<apps><com.welvelia.android.x><branch_1 ver=\"2\"><appComp>");
        // A new handler parsing after a cut-short run must find the app under its element name,
        // with appName as header.title.
        AppListHandler apps = new AppListHandler();
        parse(apps, "<apps><com.welvelia.android.y><appName>Y</appName></com.welvelia.android.y></apps>");
        assertEquals("Y", apps.getApps().get("com.welvelia.android.y").header.title);
    }

    @Test
    public void aFirstLaunchWithoutTheConsumptionAddressesShowsTheErrorAndQuits() {
        start("");
        // The handler is driven as on a first launch, with settings holding only histoConso. The
        // missing consumption addresses bring up the unavailable-service dialog, whose Quitter
        // finishes the activity.
        AppMgrDialogHandler handler = new AppMgrDialogHandler(activity());
        handler.onAppManagerStart(true);
        SearchResult.Link histo = new SearchResult().new Link();
        histo.key = "histoConso";
        histo.value = "http://127.0.0.1:18080/histoconso";
        handler.onSettings(new AppSettings(Collections.singletonList(histo)));
        String screen = runner.screen();
        assertTrue(screen, screen.contains("Service momentanément indisponible"));
        runner.act("tap:Quitter");
        assertTrue(activity().isFinishing());
    }
}
