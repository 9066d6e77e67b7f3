/*
 * Runs WsInfoClient.fetchInfo against a local JDK HttpServer that records each request's URI and
 * Authorization header. It checks the URL and credentials sent, how the body is cut down to a
 * JSONObject, and which DetailedError code and how many attempts each HTTP error status gives.
 */
package com.welvelia.android.sbtconso.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.welvelia.android.sbtconso.exception.DetailedError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The consumption fetch: the login in the URL, Basic auth, the body cut to its JSON object, and the HTTP error path. */
public class WsInfoClientTest {

    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String url;

    /**
     * Port 0 lets the system pick a free loopback port. The URL keeps the placeholder and the
     * ampersand percent-encoded; the first test expects them to reach the server as the login and
     * a plain "&".
     */
    private void serve(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/info?msisdn=%25%40%26lang=FR";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * fail throws an AssertionError, an Error rather than an Exception, so it passes through both
     * catches; the final return is never reached and only satisfies the compiler.
     */
    private int errorCode(String password) {
        try {
            WsInfoClient.fetchInfo(url, "0612345678", password);
            fail("no error");
        } catch (DetailedError e) {
            return e.code;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return 0;
    }

    @Test
    public void answerIsReadWithTheLoginAndItsPassword() throws Exception {
        // The JSON has text on both sides of it, so the client must keep only the object itself.
        serve(200, "junk\n{\"fromSIC\":true,\n\"profilPSW\":\"P\"}\ntrailer");
        JSONObject json = WsInfoClient.fetchInfo(url, "0612345678", "Azerty123");
        assertEquals("P", json.getString("profilPSW"));
        // Basic base64("0612345678:Azerty123")
        assertEquals("[/info?msisdn=0612345678&lang=FR Basic MDYxMjM0NTY3ODpBemVydHkxMjM=]", requests.toString());
    }

    @Test
    public void aWrongPasswordIsNotRetriedButAServerErrorIs() throws Exception {
        serve(401, "{\"error\":\"BAD_CREDENTIALS_EXCEPTION\"}");
        assertEquals(-32, errorCode("Wrong123"));
        assertEquals(1, requests.size());
        // The first server is stopped and its log cleared so the 503 count starts from zero; the
        // @After call then stops the second server.
        stop();
        requests.clear();
        serve(503, "{}");
        assertEquals(2, errorCode("Azerty123"));
        // One call makes four requests here, while the 401 above made one.
        assertEquals(4, requests.size());
    }
}
