/*
 * Part of the stand-in for the application's outside services (see StandInServer): the front door on
 * the stand-in's port. It relays plain HTTP (direct or proxied) to the stand-in's HTTP server, and
 * answers an HTTPS proxy's CONNECT by relaying the tunnel to the stand-in's HTTPS server, whose
 * certificate (data/standin.p12) the client side trusts through trustStandIn(). The CONNECT target
 * is skipped unread: a call is never told apart by its address.
 */
package com.welvelia.android.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class ProxyFront {

    private static final char[] PASSWORD = "standin".toCharArray();

    private final ServerSocket socket;
    private final InetSocketAddress plain;
    private final InetSocketAddress tls;
    private final ExecutorService pool;

    ProxyFront(int port, InetSocketAddress plain, InetSocketAddress tls, ExecutorService pool) throws IOException {
        this.plain = plain;
        this.tls = tls;
        this.pool = pool;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptAll, "stand-in-front");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptAll() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        Socket upstream = new Socket();
        try {
            InputStream in = client.getInputStream();
            byte[] firstLine = readThrough(in, "\n");
            boolean connect = new String(firstLine, StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            upstream.connect(connect ? tls : plain);
            if (connect) {
                readThrough(in, "\r\n\r\n");
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else {
                upstream.getOutputStream().write(firstLine);
            }
            pool.execute(() -> pump(upstream, client));
            pump(client, upstream);
        } catch (IOException e) {
            closeQuietly(client);
            closeQuietly(upstream);
        }
    }

    /** The bytes up to and with the end mark (or the end of the stream). */
    private static byte[] readThrough(InputStream in, String end) throws IOException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            read.write(c);
            if (read.toString(StandardCharsets.ISO_8859_1).endsWith(end)) {
                break;
            }
        }
        return read.toByteArray();
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
            if (from.isOutputShutdown()) {
                closeQuietly(from);
                closeQuietly(to);
            }
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static KeyStore keyStore(File dataDirectory) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dataDirectory, "standin.p12"))) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /** The TLS context of the stand-in's HTTPS server (the JDK's own provider, whatever else is installed). */
    static SSLContext serverContext(File dataDirectory) throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore(dataDirectory), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes this JVM's HttpsURLConnection accept the stand-in's certificate, for any host name, on
     * top of the usual trust: what an HTTPS call through the stand-in proxy needs.
     */
    static void trustStandIn(File dataDirectory) throws IOException, GeneralSecurityException {
        Certificate standIn = keyStore(dataDirectory).getCertificate("standin");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init((KeyStore) null);
        X509TrustManager usual = (X509TrustManager) tmf.getTrustManagers()[0];
        TrustManager trust = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                usual.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!chain[0].equals(standIn)) {
                    usual.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return usual.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, new TrustManager[]{trust}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                if (session.getPeerCertificates()[0].equals(standIn)) {
                    return true;
                }
            } catch (SSLPeerUnverifiedException e) {
                return false;
            }
            return previous.verify(host, session);
        });
    }
}
