/*
 * Stand-in for the four outside services the application calls: the init-app configuration server,
 * the consumption service, the account service (token, password reset and change) and the network
 * probes. One local server on 127.0.0.1 (port 18080, or the system property standin.port), built on
 * the JDK's com.sun.net.httpserver, answering from the data files in stubs/server/data.
 *
 * Routing: requests sent straight to this server (the init URL, the infoConso URL of the served
 * configuration) are routed by path. Requests that reach it as the JVM's HTTP or HTTPS proxy
 * (setProxyProperties(): the probes over http, the account service over https through CONNECT; their
 * addresses are never read) are told apart by what they carry: method, Basic credentials, JSON fields.
 */
package com.welvelia.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class StandInServer {

    public static final int DEFAULT_PORT = 18080;

    private static StandInServer instance;
    private static boolean trusted;

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final int port;
    private final StandInData data;
    private final InitAppStandIn initApp;
    private final ConsoStandIn conso;
    private final AccountStandIn account;

    private StandInServer(int port) throws IOException {
        this.port = port;
        this.data = new StandInData(baseUrl(port));
        this.initApp = new InitAppStandIn(data);
        this.conso = new ConsoStandIn(data);
        this.account = new AccountStandIn(data);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        server = HttpServer.create(loopback, 0);
        server.createContext("/", ex -> handle(ex, false));
        server.setExecutor(pool);
        server.start();
        tlsServer = HttpsServer.create(loopback, 0);
        try {
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(ProxyFront.serverContext(data.getDirectory())));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        tlsServer.createContext("/", ex -> handle(ex, true));
        tlsServer.setExecutor(pool);
        tlsServer.start();
        try {
            new ProxyFront(port, server.getAddress(), tlsServer.getAddress(), pool);
        } catch (IOException e) {
            server.stop(0);
            tlsServer.stop(0);
            throw e;
        }
    }

    /** Starts the server once (later calls return the running one), on the configured port. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer(Integer.getInteger("standin.port", DEFAULT_PORT));
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server can't listen", e);
            }
        }
        return instance;
    }

    /**
     * Makes this JVM's HttpURLConnection use the stand-in as its HTTP and HTTPS proxy, loopback
     * staying direct, and accept the stand-in's certificate, so that calls to addresses the
     * application fixes or hides reach the stand-in.
     */
    public static synchronized void setProxyProperties() {
        String port = String.valueOf(Integer.getInteger("standin.port", DEFAULT_PORT));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        if (!trusted) {
            try {
                ProxyFront.trustStandIn(StandInData.findDirectory());
                trusted = true;
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("stand-in certificate", e);
            }
        }
    }

    public static String baseUrl(int port) {
        return "http://127.0.0.1:" + port;
    }

    public String getBaseUrl() {
        return baseUrl(port);
    }

    /** Data of the stand-in, for a run that needs another answer (a version floor, a clock offset). */
    public StandInData getData() {
        return data;
    }

    private void handle(HttpExchange ex, boolean tunneled) throws IOException {
        try {
            Request req = new Request(ex);
            if (tunneled || ex.getRequestURI().isAbsolute()) {
                routeProxied(req);
            } else {
                routeDirect(req);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    private void routeDirect(Request req) throws IOException {
        String path = req.ex.getRequestURI().getPath();
        if (path.startsWith("/initapp/")) {
            initApp.handle(req, path.substring("/initapp/".length()));
        } else if (path.equals("/infoconso") || path.equals("/histoconso")) {
            conso.handle(req);
        } else if (path.startsWith("/icons/")) {
            send(req.ex, 200, "image/png", InitAppStandIn.icon());
        } else {
            send(req.ex, 404, "text/plain", "no such stand-in path");
        }
    }

    /** A proxied request: never read its address, only what it carries. */
    private void routeProxied(Request req) throws IOException {
        String method = req.ex.getRequestMethod();
        if (method.equals("GET") && req.basicUser() == null) {
            // Probe: the body the probe module compares.
            send(req.ex, 200, "text/plain", "ABCd");
        } else if (method.equals("GET")) {
            account.createToken(req);
        } else if (method.equals("POST") && req.jsonField("notificationMedia") != null) {
            account.resetPassword(req);
        } else if (method.equals("POST") && req.jsonField("newPassword") != null) {
            account.changePassword(req);
        } else {
            send(req.ex, 400, "application/json", "{\"error\":\"unknown request\"}");
        }
    }

    /** Sends a UTF-8 text answer. */
    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends an answer, gzipped when the client accepts gzip. */
    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        String accepted = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** One request with its body read, and the parts the stand-ins look at. */
    static class Request {
        final HttpExchange ex;
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Login and password of a Basic Authorization header, or null. */
        String[] basic() {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            try {
                String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        String basicUser() {
            String[] b = basic();
            return b == null ? null : b[0];
        }

        /** A top-level string field of a JSON body, or null. */
        String jsonField(String name) {
            return Json.stringField(text(), name);
        }

        Map<String, String> query() {
            Map<String, String> params = new LinkedHashMap<>();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            return params;
        }
    }

    /** Runs the stand-in until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("Stand-in server on " + s.getBaseUrl() + ", data " + s.data.getDirectory());
        Thread.currentThread().join();
    }
}
