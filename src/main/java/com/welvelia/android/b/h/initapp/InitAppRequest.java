package com.welvelia.android.b.h.initapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Xml;

import com.welvelia.android.app.module.AppManagerInfo;
import com.welvelia.android.app.module.AppManagerInfo.InitAppVersion;
import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.applicationmanager.registration.AppSessionStore;
import com.welvelia.android.applicationmanager.registration.StatsStore;
import com.welvelia.android.device.identity.Crypto;
import com.welvelia.android.device.identity.DeviceIds;
import com.welvelia.android.device.identity.IdentityException;
import com.welvelia.android.net.AppVersion;
import com.welvelia.android.net.device.DeviceInfo;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

/**
 * The init-app request: what the app sends about itself (app id and version, device, alert id)
 * and its stored usage log (V1 stats, V2 sessions with their events), as a small XML document:
 *
 * <pre>
 * &lt;initapp appId="…" appV="…" [alertId="…"]&gt;
 *   [&lt;device dvId="…" model="…" build="…" os="…"/&gt;]
 *   V1: &lt;stats cleared="true|false"&gt;&lt;stat k="…" v="…"/&gt;…&lt;/stats&gt;
 *   V2: &lt;sessions&gt;&lt;session ts="…" net="…" …&gt;&lt;event name="…" value="…" state="…" duration="…"/&gt;…&lt;/session&gt;…&lt;/sessions&gt;
 * &lt;/initapp&gt;
 * </pre>
 *
 * The body is gzip-compressed, and for V2 ciphered with the app key.
 */
public class InitAppRequest {

    private final Context context;
    private final String appKey;
    private final String appId;
    private final InitAppVersion initVersion;
    private final String appVersionName;
    private String alertId = null;

    /** The app's own version. */
    public AppVersion appVersion;

    public InitAppRequest(Context ctx, AppManagerInfo info) throws InitAppException {
        this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.appKey = info.getAppPackage();
        this.appId = info.getAppVersionName();
        this.initVersion = info.getInitVersion();
        try {
            this.appVersionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new InitAppException(e);
        }
        this.appVersion = new AppVersion(appVersionName);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersionName;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getDeviceId() throws InitAppException {
        try {
            return DeviceIds.getDeviceId(context);
        } catch (IdentityException e) {
            throw new InitAppException(e);
        }
    }

    /**
     * @return the User-Agent of the app manager's requests
     */
    public String describe() {
        return appId + "/" + appVersionName + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Builds the request. The stored usage log goes with it only when clearStored is set, since
     * it is cleared once the server has answered; otherwise it stays for a later request.
     */
    public String buildXml(boolean readDeviceInfo, boolean clearStored) throws InitAppException {
        final XmlSerializer xs = Xml.newSerializer();
        final StringWriter out = new StringWriter();
        try {
            xs.setOutput(out);
            xs.startDocument("UTF-8", true);
            xs.startTag("", "initapp");
            attribute(xs, "appId", appId);
            attribute(xs, "appV", appVersionName);
            attribute(xs, "alertId", alertId);

            if (readDeviceInfo) {
                xs.startTag("", "device");
                attribute(xs, "dvId", getDeviceId());
                attribute(xs, "model", DeviceInfo.getModel(context));
                attribute(xs, "build", DeviceInfo.getBuildId(context));
                attribute(xs, "os", Build.VERSION.RELEASE);
                xs.endTag("", "device");
            }

            if (clearStored && initVersion == InitAppVersion.INIT_APP_V1) {
                xs.startTag("", "stats");
                attribute(xs, "cleared", String.valueOf(AppInfoPrefs.isStatsCleared(context)));
                for (StatsStore.StatEntry stat : StatsStore.loadStats(context)) {
                    xs.startTag("", "stat");
                    attribute(xs, "k", stat.key);
                    attribute(xs, "v", stat.value);
                    xs.endTag("", "stat");
                }
                xs.endTag("", "stats");
                AppInfoPrefs.setStatsCleared(context, false);
            } else if (clearStored && initVersion == InitAppVersion.INIT_APP_V2) {
                xs.startTag("", "sessions");
                for (AppSessionStore.Session session : AppSessionStore.loadSessions(context)) {
                    xs.startTag("", "session");
                    attribute(xs, "ts", session.timestamp);
                    attribute(xs, "net", session.networkType);
                    attribute(xs, "ssid", session.ssid);
                    attribute(xs, "ip", session.ipAddress);
                    attribute(xs, "carrier", session.carrier);
                    attribute(xs, "signal", session.signalStrength);
                    attribute(xs, "proxy", session.proxy);
                    attribute(xs, "roaming", session.roaming);
                    attribute(xs, "model", session.model);
                    attribute(xs, "trigger", session.applicationId);
                    attribute(xs, "ua", session.userAgent);
                    attribute(xs, "locale", session.locale);
                    attribute(xs, "mode", session.appVersion);
                    for (AppSessionStore.Element element : session.elements) {
                        xs.startTag("", "event");
                        attribute(xs, "name", element.name);
                        attribute(xs, "value", element.value);
                        attribute(xs, "state", element.state);
                        attribute(xs, "duration", element.duration);
                        xs.endTag("", "event");
                    }
                    xs.endTag("", "session");
                }
                xs.endTag("", "sessions");
            }

            xs.endTag("", "initapp");
            xs.endDocument();
            return out.toString();
        } catch (IOException e) {
            throw new InitAppException(e);
        } catch (RuntimeException e) {
            throw new InitAppException(e);
        }
    }

    private static void attribute(XmlSerializer xs, String name, String value) throws IOException {
        if (value != null) {
            xs.attribute("", name, value);
        }
    }

    /**
     * V1 signature of the request: hex MD5 of the key followed by the XML.
     */
    public String sign(String key, String xml) {
        return Crypto.bytesToLowerHex(Crypto.md5(key + xml));
    }

    /**
     * @return the UTF-8 text, gzip-compressed
     */
    public static byte[] compress(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        try {
            gzip.write(xml.getBytes("UTF-8"));
        } finally {
            gzip.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Ciphers data with the app key: AES (ECB) with the hex MD5 of the key as a 256-bit key,
     * after PKCS#7-style padding to whole blocks.
     */
    public static byte[] encrypt(String key, byte[] data) throws IOException {
        int pad = 16 - data.length % 16;
        byte[] padded = Arrays.copyOf(data, data.length + pad);
        Arrays.fill(padded, data.length, padded.length, (byte) pad);
        try {
            return Crypto.fromHex(Crypto.encryptBytes(Crypto.bytesToLowerHex(Crypto.md5(key)), padded));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
