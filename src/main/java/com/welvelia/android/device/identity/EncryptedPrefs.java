/*
 * Base of the identity classes, giving static helpers that encrypt and decrypt strings as hex
 * through Crypto. The helpers read, write or remove these strings in a named private
 * SharedPreferences file. encrypt and decrypt return null for a null value, for a null or empty
 * key, and on any failure, and they map an empty value to an empty string. The Default variants
 * use one fixed key, which lets putEncryptedString and getDecryptedString read each other's
 * entries.
 */
package com.welvelia.android.device.identity;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvelia.android.storage.dirs.PrefsEditorCompat;

class EncryptedPrefs {

    @SuppressWarnings("unused")
    private static final String TAG = EncryptedPrefs.class.getSimpleName();

    protected static final String encrypt(String key, String value) {
        String r = null;
        if (key != null && key.length() > 0 && value != null) {
            try {
                if (value.length() > 0) {
                    r = Crypto.encryptToHex(key, value);
                } else {
                    r = "";
                }
            } catch (Exception e) {
            }
        }

        return r;
    }

    protected static final void putEncryptedString(Context context, String tag, String id,
            String value) {
        SharedPreferences preferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null value encrypts to null, and SharedPreferences treats putString with null as a
        // remove of that key.
        editor.putString(id, encryptDefault(value));

        PrefsEditorCompat.applyEditor(editor);
    }

    protected static final void removeKeys(Context context, String tag, String... keys) {
        SharedPreferences preferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // All keys are removed in one editor and applied together.
        for (String key : keys) {
            editor.remove(key);
        }
        PrefsEditorCompat.applyEditor(editor);
    }

    protected static final String getDecryptedString(Context context, String tag, String id,
            String def) {
        SharedPreferences preferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        // Only a present entry is decrypted. A missing key returns def, but a stored value that
        // fails to decrypt yields null, not def.
        String value = preferences.getString(id, null);
        if (value != null) {
            return decryptDefault(value);
        }
        return def;
    }

    protected static String encryptDefault(String value) {
        return encrypt("fedcba9876543210", value);
    }

    protected static final String decrypt(String key, String value) {
        String result = null;
        if (key != null && key.length() > 0 && value != null) {
            try {
                if (value.length() > 0) {
                    result = Crypto.decryptFromHex(key, value);
                } else {
                    result = "";
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    protected static String decryptDefault(String value) {
        return decrypt("fedcba9876543210", value);
    }
}
