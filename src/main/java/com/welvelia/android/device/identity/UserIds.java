/*
 * Works like DeviceIds, but for a user identifier: it caches the ID in a static UserIdValues and
 * stores it encrypted in the "user" preferences file. loadIds takes the stored ID if there is one.
 * Otherwise it takes the first non-null of subscriber ID, network ID, group ID and installation
 * ID, and saves the choice. The subscriber ID passes through checkValue, which stores it on first
 * sight. On a mismatch, checkValue calls reset and throws IdentityException.
 */
package com.welvelia.android.device.identity;

import android.content.Context;
import android.telephony.TelephonyManager;

public class UserIds extends EncryptedPrefs {

    @SuppressWarnings("unused")
    private static final String TAG = UserIds.class.getSimpleName();

    /**
     * Static cache shared by all callers. Null fields are reloaded lazily, and reset clears them.
     */
    private static UserIdValues ids = new UserIdValues();

    public static class UserIdValues {

        String userId = null;
        String subscriberId = null;
        String networkId = null;
        String groupId = null;
        String installationId = null;
    }

    public static UserIdValues loadIds(Context context) throws IdentityException {

        if (ids.userId == null) {
            ids.userId = getDecryptedString(context, "user", "ID", null);
        }
        if (ids.subscriberId == null) {
            ids.subscriberId = getSubscriber(context);
        }
        if (ids.networkId == null) {
            ids.networkId = getNetworkId(context);
        }
        if (ids.groupId == null) {
            ids.groupId = getGroupId(context);
        }
        if (ids.installationId == null) {
            ids.installationId = InstallationId.getInstallationId(context);
        }

        // Runs only when no ID was stored. With no subscriber ID, network ID or group ID, the user
        // ID becomes the installation UUID.
        if (ids.userId == null) {
            if (ids.subscriberId != null) {
                ids.userId = ids.subscriberId;
            } else if (ids.networkId != null) {
                ids.userId = ids.networkId;
            } else if (ids.groupId != null) {
                ids.userId = ids.groupId;
            } else if (ids.installationId != null) {
                ids.userId = ids.installationId;
            }
            putEncryptedString(context, "user", "ID", ids.userId);
        }
        return ids;
    }

    private static final String checkValue(Context context, String tag, String id)
            throws IdentityException {
        String storedId = getDecryptedString(context, "user", tag, null);
        if (storedId != null && id != null) {
            // Si l'id stocké est différent de l'actuel
            if (!storedId.equals(id)) {
                reset(context);
                // Unlike DeviceIds, the message leaves out the tag, so it does not say which value
                // differed.
                throw new IdentityException("value is spoofed");
            }
        }
        if (storedId == null && id != null) {
            putEncryptedString(context, "user", tag, id);
        }
        // Keeps the stored value when the platform returns none. Otherwise it returns the current
        // value.
        return (storedId != null && id == null) ? storedId : id;
    }

    public static String getUserId(Context context) throws IdentityException {
        // Loads on the first call. Returns null if no source produced an ID.
        if (ids.userId == null) {
            loadIds(context);
        }
        return ids.userId;
    }

    public static void reset(Context context) {
        ids.userId = null;
        ids.subscriberId = null;
        ids.networkId = null;
        ids.groupId = null;
        ids.installationId = null;
        // This "SID" key lives in the "user" file, so it does not clash with the DeviceIds key of
        // the same name in the "device" file.
        removeKeys(context, "user", "ID", "SID", "NID", "GID");
    }

    public static String getSubscriber(Context context) throws IdentityException {
        if (ids.subscriberId == null) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                ids.subscriberId = tm.getSubscriberId();
            }
            ids.subscriberId = checkValue(context, "SID", ids.subscriberId);
        }
        return ids.subscriberId;
    }

    public static String getNetworkId(Context context) throws IdentityException {
        if (ids.networkId == null) {
            ids.networkId = null;
        }
        return ids.networkId;
    }

    public static String getGroupId(Context context) throws IdentityException {
        if (ids.groupId == null) {
            ids.groupId = null;
        }
        return ids.groupId;
    }
}
