/*
 * Stand-in for the init-app configuration server (AppInitializer, init V2). Answers the POST to
 * /initapp/<appId>/<appVersion> (its ciphered body is not read) with the XML that ConfigHandler
 * reads, in ISO-8859-1: <response ts> the current time, the <check> action computed from the version
 * in the URL and the device named in the User-Agent against initapp.txt, the <conf> parameters,
 * the <polls> and the other applications. The header x-nokia-gid carries an alias for the device.
 */
package com.welvelia.android.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

class InitAppStandIn {

    private final StandInData data;

    InitAppStandIn(StandInData data) {
        this.data = data;
    }

    void handle(StandInServer.Request req, String rest) throws IOException {
        String[] parts = rest.split("/");
        if (!req.ex.getRequestMethod().equals("POST") || parts.length != 2) {
            StandInServer.send(req.ex, 405, "text/plain", "POST /initapp/<appId>/<appVersion>");
            return;
        }
        String version = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        String userAgent = req.ex.getRequestHeaders().getFirst("User-Agent");
        userAgent = userAgent == null ? "" : userAgent;

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        long ts = System.currentTimeMillis() / 1000 + Long.parseLong(value("clockOffset", "0"));
        xml.append("<response ts=\"").append(ts).append("\">\n");

        String action = action(version, userAgent);
        xml.append(" <check>\n  <action>").append(action).append("</action>\n");
        String message = value("message." + action, "");
        if (!message.isEmpty()) {
            xml.append("  <message>").append(escape(message)).append("</message>\n");
        }
        if (action.endsWith("UPGRADE")) {
            xml.append("  <url>").append(escape(value("upgradeUrl", ""))).append("</url>\n");
            xml.append("  <countInteraction>").append(escape(value("countInteraction", "1")))
                    .append("</countInteraction>\n");
        }
        xml.append(" </check>\n <conf>\n");
        for (Map.Entry<String, String> p : data.withPrefix("conf.").entrySet()) {
            xml.append("  <param k=\"").append(escape(p.getKey())).append("\" v=\"").append(escape(p.getValue()))
                    .append("\"/>\n");
        }
        xml.append(" </conf>\n");
        String polls = value("polls", "");
        if (!polls.isEmpty()) {
            xml.append(" <polls>\n");
            for (String poll : polls.split(",")) {
                String[] tc = poll.trim().split(":");
                xml.append("  <poll type=\"").append(escape(tc[0])).append("\" count=\"").append(escape(tc[1]))
                        .append("\"/>\n");
            }
            xml.append(" </polls>\n");
        }
        for (String app : data.withPrefix("app.").values()) {
            String[] f = app.split("\\|", -1);
            xml.append(" <app name=\"").append(escape(f[0])).append("\" appId=\"").append(escape(f[1]))
                    .append("\" version=\"").append(escape(f[2])).append("\">")
                    .append("<appURL>").append(escape(f[3])).append("</appURL>")
                    .append("<url_backup>").append(escape(f[4])).append("</url_backup>")
                    .append("<install_mode>").append(escape(f[5])).append("</install_mode>")
                    .append("<appIcon>").append(escape(f[6])).append("</appIcon>")
                    .append("<appScheme>").append(escape(f[7])).append("</appScheme>")
                    .append("<appDesc>").append(escape(f[8])).append("</appDesc></app>\n");
        }
        xml.append("</response>\n");

        req.ex.getResponseHeaders().set("x-nokia-gid", "gid-" + Integer.toHexString(userAgent.hashCode()));
        StandInServer.send(req.ex, 200, "text/xml; charset=ISO-8859-1",
                xml.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** NOT_COMPATIBLE for a listed device, then MUST_UPGRADE / SHOULD_UPGRADE by version, else OK. */
    private String action(String version, String userAgent) {
        for (String device : value("blacklistedDevices", "").split(",")) {
            if (!device.isBlank() && userAgent.toLowerCase().contains(device.trim().toLowerCase())) {
                return "NOT_COMPATIBLE";
            }
        }
        if (compare(version, value("minVersion", "0")) < 0) {
            return "MUST_UPGRADE";
        }
        if (compare(version, value("recommendedVersion", "0")) < 0) {
            return "SHOULD_UPGRADE";
        }
        return "OK";
    }

    /** Compares dotted versions number by number; a version with no number is not compared. */
    static int compare(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
        if (x[0].isEmpty() || y[0].isEmpty()) {
            return 0;
        }
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    private String value(String key, String fallback) {
        String v = data.get(key);
        return v == null ? fallback : v;
    }

    /** XML text or attribute; characters outside ISO-8859-1 as character references. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default:
                    if (c > 0xff) {
                        b.append("&#").append((int) c).append(';');
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }

    /** The other applications' icon: a plain square. */
    static byte[] icon() {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                img.setRGB(x, y, 0x1565C0);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
