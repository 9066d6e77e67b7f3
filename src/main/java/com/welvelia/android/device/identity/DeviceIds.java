/*
 * Derives a device identifier, caches it in a static DeviceIdValues shared by all callers, and
 * keeps it encrypted in the "device" preferences file. loadIds fills each missing field from
 * storage or from the platform: IMEI, Android ID, hardware serial and installation file. If no ID
 * was stored, it picks the first non-null of those, in that order, and saves it. Each platform
 * value except the installation ID passes through checkValue, which records it the first time and
 * compares it with the stored copy on later runs. A mismatch clears everything through reset and
 * throws IdentityException.
 */
package com.welvelia.android.device.identity;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvelia.android.compat.hardware.HardwareInfo;

import java.util.Arrays;

public class DeviceIds extends EncryptedPrefs {

    @SuppressWarnings("unused")
    private static final String TAG = DeviceIds.class.getSimpleName();

    /**
     * Values in these lists are treated as absent, so the choice falls through to the next source.
     */
    private final static String[] INVALID_ANDROID_IDS = {"9774d56d682e549c"};
    private final static String[] INVALID_SERIALS = {};

    /**
     * Static cache whose fields stay null until loaded. reset sets them back to null, so each
     * getter reloads lazily.
     */
    private static DeviceIdValues ids = new DeviceIdValues();

    public static class DeviceIdValues {

        public String deviceId = null;
        public String imei = null;
        public String androidId = null;
        public String serial = null;
        public String installationId = null;
    }

    public static DeviceIdValues loadIds(Context context) throws IdentityException {

        if (ids.deviceId == null) {
            ids.deviceId = getDecryptedString(context, "device", "ID", null);
        }
        if (ids.imei == null) {
            ids.imei = getImei(context);
        }
        if (ids.androidId == null) {
            ids.androidId = getAndroidId(context);
        }
        if (ids.serial == null) {
            ids.serial = getSerial(context);
        }
        if (ids.installationId == null) {
            ids.installationId = InstallationId.getInstallationId(context);
        }

        // An ID is chosen and written only when none was stored. A stored ID is otherwise kept as
        // is. If every source is null, the ID stays null.
        if (ids.deviceId == null) {
            if (ids.imei != null) {
                ids.deviceId = ids.imei;
            } else if (ids.androidId != null) {
                ids.deviceId = ids.androidId;
            } else if (ids.serial != null) {
                ids.deviceId = ids.serial;
            } else if (ids.installationId != null) {
                ids.deviceId = ids.installationId;
            }
            putEncryptedString(context, "device", "ID", ids.deviceId);
        }
        return ids;
    }

    private static final String checkValue(Context context, String tag, String id)
            throws IdentityException {
        String storedId = getDecryptedString(context, "device", tag, null);
        // Values are compared only when both exist. For example, stored "A" with current "B"
        // triggers reset and the throw.
        if (storedId != null && id != null) {
            // Si l'id stocké est différent de l'actuel
            if (!storedId.equals(id)) {
                reset(context);
                throw new IdentityException(tag + " value is spoofed");
            }
        }
        if (storedId == null && id != null) {
            putEncryptedString(context, "device", tag, id);
        }
        // Returns the stored value when the platform now gives none, so a recorded value survives
        // becoming unavailable. Otherwise it returns the current value.
        return (storedId != null && id == null) ? storedId : id;
    }

    public static String getDeviceId(Context context) throws IdentityException {
        // The first call runs loadIds. Later calls return the cached ID, which can still be null.
        if (ids.deviceId == null) {
            loadIds(context);
        }
        return ids.deviceId;
    }

    public static void reset(Context context) {
        ids.deviceId = null;
        ids.imei = null;
        ids.androidId = null;
        ids.serial = null;
        ids.installationId = null;
        // Removes all four stored keys. The installation file is left alone, so the installation
        // ID survives a reset.
        removeKeys(context, "device", "ID", "DID", "AID", "SID");
    }

    public static String getImei(Context context) throws IdentityException {
        if (ids.imei == null) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                ids.imei = tm.getDeviceId();
            }
            ids.imei = checkValue(context, "DID", ids.imei);
        }
        return ids.imei;
    }

    public static String getAndroidId(Context context) throws IdentityException {
        if (ids.androidId == null) {
            ids.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A listed Android ID is nulled before checkValue, so it is never stored or compared.
            if (Arrays.asList(INVALID_ANDROID_IDS).contains(ids.androidId)) {
                ids.androidId = null;
            }
            ids.androidId = checkValue(context, "AID", ids.androidId);
        }
        return ids.androidId;
    }

    public static String getSerial(Context context) throws IdentityException {
        if (ids.serial == null) {
            ids.serial = HardwareInfo.getSerial();
            if (Arrays.asList(INVALID_SERIALS).contains(ids.serial)) {
                ids.serial = null;
            }
            ids.serial = checkValue(context, "SID", ids.serial);
        }
        return ids.serial;
    }

}
