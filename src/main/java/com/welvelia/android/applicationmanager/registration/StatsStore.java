/*
 * Keeps a list of "key#value" stat records in their own preferences file, one record per entry.
 * addStat appends a record under the next free number, loadStats reads all of them back as
 * StatEntry objects, and clearStats deletes them all.
 */
package com.welvelia.android.applicationmanager.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvelia.android.storage.dirs.PrefsEditorCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class StatsStore {

    /**
     * Log tag name
     */
    private static final String TAG = StatsStore.class.getSimpleName();

    /**
     * 
     * @param context
     * @return ArrayList<StatEntry>
     */
    public static ArrayList<StatEntry> loadStats(final Context context) {

        // getAll returns every stored entry. Only the values are used, so the numeric keys play no
        // part in the result.
        final Map<String, ?> sp = context.getSharedPreferences("com.welvelia.android.applicationmanager.stats", Context.MODE_PRIVATE).getAll();
        final ArrayList<StatEntry> result = new ArrayList<StatEntry>();

        if (!sp.isEmpty()) {
            final Iterator<?> it = sp.values().iterator();

            while (it.hasNext()) {
                try {
                    // A value that fails to parse is skipped. A value without '#' makes substring
                    // throw, so it is dropped here rather than returned.
                    final StatEntry e = StatEntry.parse(String.valueOf(it.next()));
                    if (e != null) {
                        result.add(e);
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        return result;
    }

    /**
     * 
     * @param context
     * @param key
     * @param data
     */
    public static void addStat(final Context context, final String key, final String data) {
        final SharedPreferences sp = context.getSharedPreferences("com.welvelia.android.applicationmanager.stats", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        final StringBuffer keyData = new StringBuffer();
        keyData.append(key).append('#').append(data);
        // The key is the current entry count, so with 3 records stored the new one goes under "3".
        // Numbering starts again at "0" after clearStats.
        editor.putString(String.valueOf(sp.getAll().size()), keyData.toString());
        PrefsEditorCompat.applyEditor(editor);
    }

    /**
     * 
     * @param context
     */
    public static void clearStats(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.welvelia.android.applicationmanager.stats", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        PrefsEditorCompat.applyEditor(editor);
    }

    static public class StatEntry {
        public String key;
        public String value;

        /**
         * Splits at the first '#', so the key cannot contain '#' but the value can. Example:
         * "open#a#b" gives key "open" and value "a#b". A null input gives an entry with both
         * fields null.
         */
        public static StatEntry parse(final String keyValue) {
            StatEntry e = new StatEntry();
            if (keyValue != null) {
                int pos = keyValue.indexOf('#');
                e.key = keyValue.substring(0, pos);
                e.value = keyValue.substring(pos + 1, keyValue.length());
            }
            return e;
        }
    }
}
