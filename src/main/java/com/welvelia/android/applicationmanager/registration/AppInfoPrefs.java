/*
 * Keeps the app manager's per-install state in one private preferences file, plus an alias and
 * login/password held through SecureStore. The stored values are launch and offline-launch
 * counters, a blocked flag, the last used version, a lazily created session timestamp, a time
 * delta, a stored position and the SIM identity. getSimInfo compares the current SIM with the
 * stored one to build an AppStatus, and saveSimInfo writes that result back, so the two are meant
 * to be called in that order. replaceLastUsedVersion, incrementOptionalPopupCount and
 * shouldShowOptionalPopup share the optional pop-up counter, which a version change resets.
 * findLastMatchingRule and compareVersions pick the last catalog rule whose version condition
 * holds for an app.
 */
package com.welvelia.android.applicationmanager.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.welvelia.android.common.telephony.TelephonyUtils;
import com.welvelia.android.alerting.AlertingPrefs;
import com.welvelia.android.appmanager2.AppStatus;
import com.welvelia.android.d.network.NetworkUtils;
import com.welvelia.android.model.ProductCatalog;
import com.welvelia.android.storage.dirs.PrefsEditorCompat;

import java.math.BigInteger;
import java.util.List;

public class AppInfoPrefs {

    /**
     * Log tag name
     */
    private static final String TAG = AppInfoPrefs.class.getSimpleName();

    /**
     * Each key is the fully qualified class name with the suffix appended directly, with no
     * separator, so the stored key names depend on this class's package and name.
     */
    private static final String SIM_CARD_ID_KEY = AppInfoPrefs.class.getName() + "sim.card.id";

    private static final String LAUNCHED_KEY = AppInfoPrefs.class.getName() + "has.been.launched";

    private static final String APPLICATION_BLOCKED_KEY = AppInfoPrefs.class.getName() + "is.application.blocked";

    private static final String LAST_USED_VERSION_KEY = AppInfoPrefs.class.getName() + "last.used.version";

    private static final String NB_LAUNCH_NPS_KEY = AppInfoPrefs.class.getName() + "nb.launch.nps";

    private static final String NB_OFFLINE_LAUNCH_KEY = AppInfoPrefs.class.getName() + "nb.offline.launch";

    private static final String NB_OPTIONAL_POPUP_KEY = AppInfoPrefs.class.getName() + "nb.optional.popup";

    private static final String STATS_CLEARED_KEY = AppInfoPrefs.class.getName() + "stats.cleared";

    /**
     * Removes every key this class writes except the last used version, the stats-cleared flag and
     * the session timestamp. It also removes the alias and both credentials from SecureStore, and
     * asks AlertingPrefs to clear its own data first.
     */
    public static void clearAppInfo(final Context context) {

        // Clear Alerting infos
        AlertingPrefs.clearAll(context);

        // Clear the App information
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(LAUNCHED_KEY);
        editor.remove(SIM_CARD_ID_KEY);
        editor.remove(APPLICATION_BLOCKED_KEY);
        editor.remove(NB_LAUNCH_NPS_KEY);
        editor.remove(NB_OFFLINE_LAUNCH_KEY);
        editor.remove(NB_OPTIONAL_POPUP_KEY);
        // These literal keys are the same strings used by saveTimestampDelta and saveNpsPosition,
        // so renaming one place without the other leaves stale values behind.
        editor.remove("com.welvelia.android.applicationmanager.timstamp.delta");
        editor.remove("com.welvelia.android.applicationmanager.nps.x");
        editor.remove("com.welvelia.android.applicationmanager.nps.y");
        // commit writes synchronously before returning, so the SecureStore removals below only run
        // once the preference file has been updated.
        editor.commit();

        // Clear credentials, alias,...
        SecureStore store = new SecureStore(context);
        store.remove("com.welvelia.android.applicationmanager.alias");
        store.remove("com.welvelia.android.applicationmanager.ags.login");
        store.remove("com.welvelia.android.applicationmanager.ags.password");
    }

    public static boolean isLaunched(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        return prefs.getBoolean(LAUNCHED_KEY, false);
    }

    /**
     * Returns the version stored before this call and stores newVersion in its place. A null
     * newVersion only reads and changes nothing. Example: stored "1.2", called with "1.3", returns
     * "1.2", stores "1.3" and drops the optional pop-up count. Called again with "1.3", it returns
     * "1.3" and keeps the count.
     */
    public static String replaceLastUsedVersion(final Context context, final String newVersion) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        String lastVersion = prefs.getString(LAST_USED_VERSION_KEY, null);

        if (newVersion != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LAST_USED_VERSION_KEY, newVersion);
            // The first call ever has lastVersion null, so equals is false and the pop-up count is
            // reset then too.
            if (newVersion.equals(lastVersion) == false) {
                // Reset the optional pop-up status
                editor.remove(NB_OPTIONAL_POPUP_KEY);
            }
            PrefsEditorCompat.applyEditor(editor);
        }

        return lastVersion;
    }

    /**
     * Returns the count read before any reset, so a caller can read and zero it in one call.
     * Example: stored 4 with doReset true returns 4 and leaves 0.
     */
    public static int getOfflineLaunchCount(final Context context, final boolean doReset) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        Integer count = prefs.getInt(NB_OFFLINE_LAUNCH_KEY, 0);
        if (doReset) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(NB_OFFLINE_LAUNCH_KEY, 0);
            PrefsEditorCompat.applyEditor(editor);
        }
        return count;
    }

    /**
     * The read and the write are separate steps, so two callers running at the same time can both
     * read the same value and store the same count + 1.
     */
    public static void incrementOfflineLaunchCount(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        Integer count = prefs.getInt(NB_OFFLINE_LAUNCH_KEY, 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NB_OFFLINE_LAUNCH_KEY, count + 1);
        PrefsEditorCompat.applyEditor(editor);
    }

    public static boolean isApplicationBlocked(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        // The default is true, so the application counts as blocked until
        // setApplicationBlocked(false) has been stored at least once.
        return prefs.getBoolean(APPLICATION_BLOCKED_KEY, true);
    }

    public static void setApplicationBlocked(final Context context, final boolean blocked) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(APPLICATION_BLOCKED_KEY, blocked);
        PrefsEditorCompat.applyEditor(editor);
    }

    /**
     * True once the stats sent with a V1 init request have been cleared; the next request says so.
     */
    public static boolean isStatsCleared(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        return prefs.getBoolean(STATS_CLEARED_KEY, false);
    }

    public static void setStatsCleared(final Context context, final boolean cleared) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(STATS_CLEARED_KEY, cleared);
        PrefsEditorCompat.applyEditor(editor);
    }

    public static void clearSessionTimestamp(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("com.welvelia.android.applicationmanager.timstamp.session");
        PrefsEditorCompat.applyEditor(editor);
    }

    /**
     * The timestamp is created once from AppSessionStore.currentTime and then returned unchanged
     * on every later call until clearSessionTimestamp removes it. The next call after that creates
     * a new one.
     */
    public static String getSessionTimestamp(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        String time = prefs.getString("com.welvelia.android.applicationmanager.timstamp.session", null);
        if (time == null) {
            time = AppSessionStore.currentTime(context);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("com.welvelia.android.applicationmanager.timstamp.session", time);
            PrefsEditorCompat.applyEditor(editor);
        }

        return time;
    }

    public static void saveTimestampDelta(final Context context, final long delta) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("com.welvelia.android.applicationmanager.timstamp.delta", delta);
        // Unlike most setters here, this uses commit, so the delta is on disk when the method
        // returns.
        editor.commit();
    }

    public static long getTimestampDelta(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        // Returns 0 when no delta has been saved.
        return prefs.getLong("com.welvelia.android.applicationmanager.timstamp.delta", 0);
    }

    public static void saveNpsPosition(final Context context, final int x, final int y) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            // A zero coordinate is not written, so the earlier value stays. Example: after (10,
            // 20), saving (0, 50) leaves (10, 50).
            if (x != 0) {
                editor.putInt("com.welvelia.android.applicationmanager.nps.x", x);
            }
            if (y != 0) {
                editor.putInt("com.welvelia.android.applicationmanager.nps.y", y);
            }
        } catch (Exception e) {
            // Do nothing

        }
        PrefsEditorCompat.applyEditor(editor);
    }

    /**
     * Returns {x, y}, with 0 for any coordinate never saved or removed by clearAppInfo.
     */
    public static int[] getNpsPosition(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        return new int[] { prefs.getInt("com.welvelia.android.applicationmanager.nps.x", 0),
                prefs.getInt("com.welvelia.android.applicationmanager.nps.y", 0) };
    }

    /**
     * Returns the new count, so the first call on a fresh install returns 1.
     */
    public static int incrementNpsLaunchCount(final Context context) {
        int count = getNpsLaunchCount(context) + 1;
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NB_LAUNCH_NPS_KEY, count);
        PrefsEditorCompat.applyEditor(editor);

        return count;
    }

    public static int getNpsLaunchCount(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        return prefs.getInt(NB_LAUNCH_NPS_KEY, 0);
    }

    /**
     * Works out the current SIM identifier, then decides launch status from it, the stored
     * identifier and the stored launched flag. Every branch sets launched to true. firstLaunch and
     * isUpdated mark a new or changed SIM. When no case below applies, simCardId stays null.
     */
    public static AppStatus getSimInfo(final Context context) {

        final SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);

        final boolean hasTelephony = TelephonyUtils.hasTelephony(context);

        String simCardIdStored;
        String simCardId;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the serial number is never asked for, and a fixed string
        // marking the missing service is used.
        if (tm != null) {
            simCardId = tm.getSimSerialNumber();

            // The fallbacks are tried in order, each only while simCardId is still null. A ready
            // SIM without a readable serial gets the fixed "fake-sim-serial-number" value, which
            // the comparisons below treat specially.
            if (simCardId == null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                simCardId = "fake-sim-serial-number";
            }

            if (simCardId == null && hasTelephony == false) {
                simCardId = "fake-sim-serial-number-no-telephony-support";
            }

            // A device with telephony support and no SIM inserted is only given this value if
            // neither earlier case matched.
            if (simCardId == null && hasTelephony == true && tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                simCardId = "fake-sim-serial-number-no-sim-inserted";
            }
        }
        else {
            simCardId = "fake-sim-serial-number-no-telephony-service";
        }

        simCardIdStored = prefs.getString(SIM_CARD_ID_KEY, null);

        final boolean launched = prefs.getBoolean(LAUNCHED_KEY, false);

        final AppStatus status = new AppStatus();

        if (launched == true) {

            // The stored launched flag with no stored SIM is treated like a first launch.
            if (simCardIdStored == null) {
                status.launched = true;
                status.simCardId = simCardId;
                status.firstLaunch = true;
                status.isUpdated = true;
            }
            // Lancement normal
            else if (simCardIdStored.equals(simCardId) == true) {
                // Same SIM as stored: the status is left as not updated.
                status.launched = true;
                status.simCardId = simCardId;
                status.firstLaunch = false;
                status.isUpdated = false;
            }
            else if (simCardId != null && simCardId.equals("fake-sim-serial-number") == true) {
                status.launched = true;
                status.simCardId = "fake-sim-serial-number";
                status.firstLaunch = false;
                status.isUpdated = false;
            }
            else if (simCardIdStored.equals("fake-sim-serial-number") == true && simCardId != null && simCardId != "fake-sim-serial-number") {
                status.launched = true;
                status.simCardId = simCardId;
                status.firstLaunch = false;
                status.isUpdated = true;
            }
            else if (NetworkUtils.isAirplaneModeOn(context) == true) {
                // On ne remplace pas la puce enregistrée
                status.launched = true;
                // In airplane mode the stored identifier is kept rather than the one just read,
                // and nothing counts as changed.
                status.simCardId = simCardIdStored;
                status.firstLaunch = false;
                status.isUpdated = false;
            }
            // Changement de SIM
            else {
                // Any other difference counts as a SIM change and is handled like a first launch.
                status.launched = true;
                status.simCardId = simCardId;
                status.firstLaunch = true;
                status.isUpdated = true;
            }
        }
        else {

            // Nothing launched yet, so this is always a first launch with an update.
            status.launched = true;
            status.simCardId = simCardId;
            status.firstLaunch = true;
            status.isUpdated = true;

        }

        return status;
    }

    public static void saveSimInfo(final Context context, final AppStatus status) {
        final SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();

        // The launched flag is only written for an updated status. The SIM identifier is always
        // written, including null, which putString stores by removing the key.
        if (status.isUpdated == true) {
            editor.putBoolean(LAUNCHED_KEY, status.launched);
        }

        editor.putString(SIM_CARD_ID_KEY, status.simCardId);

        PrefsEditorCompat.applyEditor(editor);
    }

    /**
     * A null alias is ignored, and a failure inside SecureStore is swallowed, so callers cannot
     * tell whether the save took place.
     */
    public static void saveAlias(final Context context, final String alias) {
        if (alias != null) {
            try {
                SecureStore store = new SecureStore(context);
                store.save("com.welvelia.android.applicationmanager.alias", alias);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    public static String getAlias(final Context context) {
        String alias = null;

        try {
            SecureStore store = new SecureStore(context);
            alias = store.load("com.welvelia.android.applicationmanager.alias");
        } catch (Exception e) {
            // Do nothing
        }

        return alias;
    }

    /**
     * Both values must be non-null or nothing is stored. If the login save works and the password
     * save throws, only the login is kept, and getCredentials then returns null.
     */
    public static void saveCredentials(final Context context, final String username, final String password) {
        if (username != null && password != null) {
            try {
                SecureStore store = new SecureStore(context);
                store.save("com.welvelia.android.applicationmanager.ags.login", username);
                store.save("com.welvelia.android.applicationmanager.ags.password", password);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Returns {login, password} only when both are stored, and null when either is missing or
     * SecureStore throws.
     */
    public static String[] getCredentials(final Context context) {
        String username = null;
        String password = null;

        try {
            SecureStore store = new SecureStore(context);
            username = store.load("com.welvelia.android.applicationmanager.ags.login");
            password = store.load("com.welvelia.android.applicationmanager.ags.password");

            if (username == null || password == null) {
                return null;
            }
            else {
                return new String[] { username, password };
            }
        } catch (Exception e) {
            // Do nothing
            return null;
        }

    }

    /**
     * Returns the index of the last matching rule
     * 
     * @param appId
     * @param appVersion
     * @param ruleList
     * @return index of the last matching rule, or -1
     */
    public static int findLastMatchingRule(final String appId, final String appVersion, final List<ProductCatalog.Option> ruleList) {
        // The whole list is scanned and a later match overwrites an earlier one. Example: rules [X
        // all, X before_than 2.0] with version "1.5" give 1, while version "2.1" gives 0. An empty
        // list gives -1.
        int rulePosition = -1;

        for (int i = 0; i < ruleList.size(); i++) {
            ProductCatalog.Option rule = ruleList.get(i);
            // On a catalog option, code is compared with the app id, price holds the comparison
            // name and label holds the version. Both names are matched ignoring case. An unknown
            // comparison name never matches.
            if (rule.code.equalsIgnoreCase(appId) == true) {
                if (rule.price.equalsIgnoreCase("all") == true) {
                    rulePosition = i;
                }
                else if (rule.price.equalsIgnoreCase("equal") == true) {
                    if (appVersion.equalsIgnoreCase(rule.label) == true) {
                        rulePosition = i;
                    }
                }
                else if (rule.price.equalsIgnoreCase("equal_and_after_than") == true) {
                    if (compareVersions(appVersion, rule.label) >= 0) {
                        rulePosition = i;
                    }
                }
                else if (rule.price.equalsIgnoreCase("after_than") == true) {
                    if (compareVersions(appVersion, rule.label) > 0) {
                        rulePosition = i;
                    }
                }
                else if (rule.price.equalsIgnoreCase("equal_and_before_than") == true) {
                    if (compareVersions(appVersion, rule.label) <= 0) {
                        rulePosition = i;
                    }
                }
                else if (rule.price.equalsIgnoreCase("before_than") == true) {
                    if (compareVersions(appVersion, rule.label) < 0) {
                        rulePosition = i;
                    }
                }
            }
        }

        return rulePosition;
    }

    /**
     * Compares two versions part by part, the parts separated by dots: two parts of digits alone by
     * their numbers, other parts as text, case ignored. Of two versions equal up to the shorter's
     * end, the shorter is the smaller.
     */
    private static int compareVersions(final String v1, final String v2) {
        // split takes a regex, so the dot is escaped. Each side is cut into its dot-separated
        // parts.
        String[] p1 = v1.split("\\."), p2 = v2.split("\\.");
        for (int i = 0; i < p1.length && i < p2.length; i++) {
            // BigInteger lets digit parts of any length compare without overflow. Example: "1.10"
            // against "1.9" compares 10 with 9 and is positive. "1.a" against "1.B" falls back to
            // text order ignoring case.
            int c = p1[i].matches("\\d+") && p2[i].matches("\\d+")
                    ? new BigInteger(p1[i]).compareTo(new BigInteger(p2[i])) : p1[i].compareToIgnoreCase(p2[i]);
            if (c != 0) {
                return c;
            }
        }
        // All compared parts were equal, so the length difference decides. Example: "1.2" against
        // "1.2.0" gives -1. Only the sign is used by callers.
        return p1.length - p2.length;
    }

    /**
     * The counter is reset by replaceLastUsedVersion on a version change and by clearAppInfo.
     */
    public static void incrementOptionalPopupCount(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
        Integer count = prefs.getInt(NB_OPTIONAL_POPUP_KEY, 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NB_OPTIONAL_POPUP_KEY, count + 1);
        PrefsEditorCompat.applyEditor(editor);
    }

    /**
     * Allows the pop-up while fewer than the given maximum have been counted. Example: maximum "3"
     * with a count of 2 gives true, and with 3 gives false. A maximum of "0" never allows it,
     * while a null or non-numeric maximum always does.
     */
    public static boolean shouldShowOptionalPopup(final Context context, final String maxPopupNumberAsString) {
    	if (maxPopupNumberAsString != null) {
    		int maxPopupNumber;
    		try {
    			maxPopupNumber = Integer.parseInt(maxPopupNumberAsString);
    		} catch (NumberFormatException e) {
    			return true;
    		}
    		
	        SharedPreferences prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.info", Context.MODE_PRIVATE);
	        Integer count = prefs.getInt(NB_OPTIONAL_POPUP_KEY, 0);
	
	        return count < maxPopupNumber;
    	} else {
    		return true;
    	}

    }
}
