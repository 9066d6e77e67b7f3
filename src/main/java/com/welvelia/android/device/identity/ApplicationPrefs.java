package com.welvelia.android.device.identity;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvelia.android.storage.dirs.PrefsEditorCompat;

/**
 * Manager to store values of preferences in a specific shared preferences file
 *
 */
public abstract class ApplicationPrefs extends EncryptedPrefs {

    @SuppressWarnings("unused")
    private static final String TAG = ApplicationPrefs.class.getSimpleName();

    /**
     * save, load and remove find entries by re-encrypting the name. They therefore depend on
     * encryptName giving the same output for the same name and key.
     */
    private final String nameKey;
    private final String valueKey;
    private final SharedPreferences prefs;
    private final Context context;

    public ApplicationPrefs(Context context) {
        this(context, "fedcba9876543210");
    }

    public ApplicationPrefs(Context context, String valueKey) {
        this.context = context;
        nameKey = "9876543210";
        this.valueKey = valueKey;
        prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager", Context.MODE_PRIVATE);
    }

    private String encryptName(String name) {
        return encrypt(nameKey, name);
    }

    /**
     * Uses its own fixed key, independent of nameKey and valueKey. A null value passes through,
     * and "" maps to "".
     */
    protected static String decryptManagerValue(String value) throws Exception {
        if (value == null) {
            return null;
        } else if (value.length() > 0) {
            return Crypto.decryptFromHex("SecurityManager", value);
        } else {
            return "";
        }
    }

    private String encryptValue(String value) {
        return encrypt(valueKey, value);
    }

    private String decryptValue(String value) {
        return decrypt(valueKey, value);
    }

    /**
     * Each value is stored alongside the device and user ids current at save time, under
     * name+"_dId" and name+"_sId". Any failure, including IdentityException, is dropped before
     * applyEditor, so nothing is written.
     */
    public void save(String name, String value) {
        try {
            final SharedPreferences.Editor editor = prefs.edit();
            // Stocker aussi l'indentifiant du compte sur lequel a été installé l'application
            String devId = encryptValue(DeviceIds.getDeviceId(context));
            editor.putString(encryptName(name + "_dId"), devId);
            // Gérer l'exception si pas de data!
            String sysId = encryptValue(UserIds.getUserId(context));
            editor.putString(encryptName(name + "_sId"), sysId);

            editor.putString(encryptName(name), encryptValue(value));
            PrefsEditorCompat.applyEditor(editor);

        } catch (Exception ex) {
            // On ne traite pas l'erreur!
        }
    }

    public void remove(String name) {
        try {
            final SharedPreferences.Editor editor = prefs.edit();

            editor.remove(encryptName(name));
            // Supprimer aussi l'indentifiant du compte sur lequel a été installé l'application
            editor.remove(encryptName(name + "_dId"));
            editor.remove(encryptName(name + "_sId"));

            PrefsEditorCompat.applyEditor(editor);

        } catch (Exception ex) {
            // On ne traite pas l'erreur!
        }
    }

    /**
     * If the value is not stored or no correct user, its value is null
     */
    public String load(String name) {
        // Returns null when the value or its device-id entry is missing, or when the device or
        // user id has changed since save. The comparison ignores case.
        try {
            String value = prefs.getString(encryptName(name), null);
            String savedDeviceId = prefs.getString(encryptName(name + "_dId"), null);
            String savedUserId = prefs.getString(encryptName(name + "_sId"), null);

            if (value != null && savedDeviceId != null) {
                value = decryptValue(value);
                savedDeviceId = decryptValue(savedDeviceId);
                // savedUserId may be null here. decrypt returns null for null, and equalsIgnoreCase(null)
                // is false, so a missing user entry also gives null.
                savedUserId = decryptValue(savedUserId);

                // Tester si l'Id de l'utilisateur sur lequel l'application à été installé est
                // différent
                if (!DeviceIds.getDeviceId(context).equalsIgnoreCase(savedDeviceId)) {
                    return null;
                }
                if (!UserIds.getUserId(context).equalsIgnoreCase(savedUserId)) {
                    return null;
                }
                return value;

            }
            return null;

        } catch (Exception ex) {
            // Effacer les config corrompues
            remove(name);
            return null;
        }
    }

}
