/*
 * Calls the inscription client's private postRequest against a local HTTP server whose answer is
 * zip-encoded. The test checks that the client unpacks the archive's one entry and hands the XML
 * to the SAX handler, which then lists the channel. The server is created inside the test and
 * stopped after it by stop.
 */
package com.welvelia.android.applicationmanager.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.parser.ChannelListHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xml.sax.helpers.DefaultHandler;

/** The inscription's answer, read in each content encoding the client asks for. */
@RunWith(RobolectricTestRunner.class)
public class InscriptionClientTest {

    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void zippedAnswerIsParsed() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The body is a zip archive with one entry holding the XML, so reading the raw bytes as
        // XML would fail to parse.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("answer.xml"));
            out.write("<channels><channel keyword=\"news\" inscrit=\"1\"/></channels>".getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress
        // to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The request body is read in full before the answer is sent.
            ex.getRequestBody().readAllBytes();
            // The header declares the body zip-encoded, matching the archive written above.
            ex.getResponseHeaders().set("Content-Encoding", "zip");
            ex.sendResponseHeaders(200, zip.size());
            try (OutputStream out = ex.getResponseBody()) {
                zip.writeTo(out);
            }
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        ChannelListHandler handler = new ChannelListHandler();
        // postRequest is private, so it is reached by reflection. The parameter types must match
        // its declaration exactly, or getDeclaredMethod throws NoSuchMethodException.
        Method post = InscriptionClient.class.getDeclaredMethod("postRequest", Context.class, NetworkHelper.class,
                String.class, byte[].class, String.class, DefaultHandler.class, String.class);
        post.setAccessible(true);
        // The receiver is null because the method is static. The result must be true, and the
        // channel keyword news must appear as the first channel's id.
        assertTrue((Boolean) post.invoke(null, context, new NetworkHelper(context),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/inscription", new byte[] { 1 }, "agent",
                handler, "ISO-8859-1"));
        assertEquals("news", handler.getChannels().get(0).id);
    }
}
