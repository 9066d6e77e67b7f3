/*
 * Tests the usage log kept in AppSessionStore while AppRunner drives the running app: the events a
 * session records, their presence in the XML of the next init request, and their removal once an
 * init succeeds. A second test feeds AppInitializer fixed answers through an overridden
 * NetworkHelper. It checks that an error answer leaves the log as it was, and that a full answer
 * clears it and is parsed into the SearchResult config. The tracker singleton is reset before each
 * test; the crash handler is cleared and the runner closed after.
 */
package com.welvelia.android.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welvelia.android.app.module.AppManagerInfo;
import com.welvelia.android.applicationmanager.registration.AppSessionStore;
import com.welvelia.android.b.h.initapp.InitAppRequest;
import com.welvelia.android.init.AppInitializer;
import com.welvelia.android.model.SearchResult;
import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.stubs.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The usage log kept in AppSessionStore, carried by the next init request and cleared once the init succeeds; the init answer's parsing. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRunner runner;

    /**
     * Without this reset, a tracker left by an earlier test would carry over into this one.
     */
    @Before
    public void freshProcess() {
        // the tracker is one per process
        ReflectionHelpers.setStaticField(AnalyticsTracker.class, "instance", null);
    }

    @After
    public void close() {
        // the app's crash handlers end the process: none may outlive the test
        Thread.setDefaultUncaughtExceptionHandler(null);
        // runner is only assigned inside the tests, so each test must start the app before this
        // runs.
        runner.close();
    }

    /**
     * Flattens each stored element to name/value, for example lifecycle/terminate, so the tests
     * can check membership with contains.
     */
    private List<String> events() {
        List<String> out = new ArrayList<>();
        for (AppSessionStore.Element e : AppSessionStore.loadElements(app, null)) {
            out.add(e.name + "/" + e.value);
        }
        return out;
    }

    private AppManagerInfo config() {
        // The activity's config is the one the app uses for its own requests, so requests and
        // initializers built here match the app's.
        return ((BaseAppManagerActivity) runner.activity()).getConfig();
    }

    @Test
    public void theLogGoesWithTheNextInitAndIsThenCleared() throws Exception {
        runner = AppRunner.start("");
        assertTrue(events().toString(), events().contains("user_action/sso_authentication"));
        // Back leaves the app, which adds lifecycle/terminate to the log.
        runner.act("back");
        List<String> first = events();
        assertTrue(first.toString(), first.contains("lifecycle/terminate"));
        // The request built now must carry that event as an event element with its name and value
        // attributes.
        String request = new InitAppRequest(app, config()).buildXml(false, true);
        assertTrue(request, request.contains("<event name=\"lifecycle\" value=\"terminate\""));

        // Returning to the foreground runs an init whose success clears the earlier log; the new
        // start logs the authentication action again, and exactly one session stays stored.
        runner.act("foreground");
        assertFalse(events().toString(), events().contains("lifecycle/terminate"));
        assertTrue(events().toString(), events().contains("user_action/sso_authentication"));
        assertEquals(1, AppSessionStore.loadSessions(app).size());
    }

    /** Answers every request with the given body. */
    private NetworkHelper answering(String xml) {
        // Each request gets an HttpURLConnection that never opens a socket: status 200, the given
        // XML as ISO-8859-1 bytes, and connect and disconnect doing nothing.
        return new NetworkHelper(app) {
            @Override
            public HttpURLConnection openConnectionWithRetry(String url, String type, byte[] data, int len,
                    String encoding, int flags, Map<String, String> headers) {
                return new HttpURLConnection(null) {
                    @Override
                    public int getResponseCode() {
                        return 200;
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1));
                    }

                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        };
    }

    @Test
    public void aServerErrorFailsTheInitAndKeepsTheLog() throws Exception {
        runner = AppRunner.start("");
        // The number of elements the start left behind, so the failed init can be shown to remove
        // none.
        int stored = AppSessionStore.loadElements(app, null).size();

        AppInitializer failing = new AppInitializer(app, config());
        // An answer carrying an error element makes initialize return false.
        assertFalse(failing.initialize(app, answering("<response ts=\"100\"><error code=\"503\" message=\"maintenance\"/></response>"),
                false, false, true));
        assertEquals(stored, AppSessionStore.loadElements(app, null).size());

        AppInitializer ok = new AppInitializer(app, config());
        // A full answer: a check with SHOULD_UPGRADE, its url and countInteraction 2, two conf
        // params, two polls, and one app.
        assertTrue(ok.initialize(app, answering("<response ts=\"100\"><check><action>SHOULD_UPGRADE</action>"
                + "<message>m</message><url>market://x</url><countInteraction>2</countInteraction></check>"
                + "<conf><param k=\"infoConso\" v=\"http://a\"/><param k=\"cardOrder\" v=\"data\"/></conf>"
                + "<polls><poll type=\"nps\" count=\"4\"/><poll type=\"other\" count=\"9\"/></polls>"
                + "<app name=\"market://m\" appId=\"p.q\" version=\"1\"><appIcon>http://i/x.png</appIcon></app></response>"),
                false, false, true));
        assertEquals(0, AppSessionStore.loadElements(app, null).size());
        SearchResult answer = ok.getConfig();
        assertEquals("SHOULD_UPGRADE", answer.status.code);
        assertEquals("market://x", answer.status.url);
        assertEquals("2", answer.status.countInteraction);
        // The response's ts attribute becomes serverTime, 100 here.
        assertEquals(100, answer.serverTime);
        assertEquals(2, answer.links.size());
        // The conf params keep their document order: infoConso at index 0 and cardOrder at index
        // 1.
        assertEquals("cardOrder", answer.links.get(1).key);
        assertEquals("data", answer.links.get(1).value);
        // Of the two polls only the nps one becomes an option, with count 4; the poll of type
        // other is dropped.
        assertEquals(1, answer.options.size());
        assertEquals(4, answer.options.get(0).count);
        // The app element's appId maps to code and its appIcon to brand.
        assertEquals("p.q", answer.products.get(0).code);
        assertEquals("http://i/x.png", answer.products.get(0).brand);
    }
}
