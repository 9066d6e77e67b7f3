package com.welvelia.android.alerting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.welvelia.android.model.ListEntry;
import com.welvelia.android.storage.dirs.PrefsEditorCompat;

import java.util.List;

/**
 * Classe dédiée au stockage des données propres au service d'alerte dans les préférences applicatives
 */
public class AlertingPrefs {

	/** Identifiant de la classe */
	private static final String TAG = AlertingPrefs.class.getSimpleName();

	/**
	 * Sauvegarde l'identifiant du service d'alerte
	 * @param context le contexte applicatif
	 * @param userId l'identifiant
	 */
	public static void saveUserId(Context context, String userId) {
		// Each save opens its own editor and hands it to PrefsEditorCompat.applyEditor. getUserId
		// reads the value back under the same "user_id" key.
		Editor editor = getPrefs(context).edit();
		editor.putString("user_id", userId);
		PrefsEditorCompat.applyEditor(editor);
	}

	/**
	 * Récupère l'identifiant du service d'alerte
	 * @param context le contexte applicatif
	 * @return l'identifiant
	 */
	public static String getUserId(Context context) {
		// Returns null when no identifier has been saved.
		return getPrefs(context).getString("user_id", null);
	}


	/**
	 * Sauvegarde les canaux souscrits par l'utilisateur
	 * @param context le contexte applicatif
	 * @param channels la liste des canaux
	 */
	public static void saveChannels(Context context, List<ListEntry> channels) {
		Editor editor = getPrefs(context).edit();
		// The whole list is stored as one string built by ListEntry.joinEntries. clearAll removes
		// this key.
		editor.putString("chan.list", ListEntry.joinEntries(channels));
		PrefsEditorCompat.applyEditor(editor);
	}

	/**
	 * Signale que l'initialisation du service notification a été effectuée
	 * @param context le contexte applicatif
	 */
	public static void markChannelsInitialized(Context context) {
		Editor editor = getPrefs(context).edit();
		editor.putBoolean("chan.init", true);
		PrefsEditorCompat.applyEditor(editor);
	}

	/**
	 * Recherche si l'initialisation des canaux de notification a été effectuée
	 * @param context le contexte applicatif
	 * @return <code>true</code> si l'initialisation a été faite
	 */
	public static boolean areChannelsInitialized(Context context) {
		// Defaults to false, so a fresh file or one emptied by clearAll reads as not initialized.
		return getPrefs(context).getBoolean("chan.init", false);
	}

	/**
	 * Sauvegarde l'enregistrement C2DM
	 * @param context le contexte applicatif
	 * @param reg l'enregistrement C2DM 
	 */
	public static void saveIpRegistration(Context context, String reg) {
		Editor editor = getPrefs(context).edit();
		editor.putString("ip.reg", reg);
		PrefsEditorCompat.applyEditor(editor);
	}

	/**
	 * Sauvegarde les contraintes temporelles d'enregistrement C2DM
	 * @param context le contexte appliacatif
	 * @param registrationTime la date d'enregistrement
	 * @param backOffTime le délai de re-tentative
	 */
	public static void saveRegistrationTimes(Context context, long registrationTime, long backOffTime) {
		Editor editor = getPrefs(context).edit();
		// The attempt time and the back-off are written in one editor, so they are stored
		// together. register compares the elapsed time against this back-off.
		editor.putLong("ip.last_reg", registrationTime);
		editor.putLong("ip.reg_back_off", backOffTime);
		PrefsEditorCompat.applyEditor(editor);
	}

	/**
	 * Recherche l'enregistrement C2DM
	 * @param context le contexte applicatif
	 * @return l'enregistrement C2DM ou <code>null</code> si l'application n'est pas enregistrée sur le service
	 */
	public static String getIpRegistration(Context context) {
		return getPrefs(context).getString("ip.reg", null);
	}

	/**
	 * Efface l'enregistrement C2DM
	 * @param context le contexte applicatif
	 */
	public static void clearIpRegistration(Context context) {
		Editor editor = getPrefs(context).edit();
		editor.remove("ip.reg");
		PrefsEditorCompat.applyEditor(editor);
	}

	/**
	 * Recherche la date de dernière tentative d'enregistrement C2DM
	 * @param context le contexte applicatif
	 * @return la date de dernière tentative d'enregistrement C2DM
	 */
	public static long getLastRegistrationTime(Context context) {
		// Returns 0 when nothing is stored, so the first check in register measures from the epoch
		// and passes.
		return getPrefs(context).getLong("ip.last_reg", 0);
	}

	/**
	 * Recherche la durée de verouillage C2DM en cas d'échec
	 * @param context le contexte applicatif
	 * @return la durée de verouillage
	 */
	public static long getRegistrationBackOff(Context context) {
		// Returns 1000 ms when nothing is stored. register doubles the value on each accepted
		// attempt: 1000, then 2000, then 4000.
		return getPrefs(context).getLong("ip.reg_back_off", 1000);
	}


	/**
	 * Détermine si l'application souhaite recevoir les notifications
	 * @param context le contexte applicatif
	 * @return le résultat du test
	 */
	public static boolean isAlertingEnabled(Context context) {
		// Defaults to true, so alerting counts as enabled until this key holds false.
		return getPrefs(context).getBoolean("alertingEnabled", true);
	}

	/**
	 * Efface les données des canaux et de l'enregistrement C2DM
	 * @param context le contexte applicatif
	 */
	public static void clearAll(Context context) {
		// Uses the same file name as getPrefs. Removes every channel and registration key but
		// keeps "user_id" and "alertingEnabled". commit writes the change synchronously before
		// returning.
		Editor editor = context.getSharedPreferences("com.welvelia.android.applicationmanager.prefs.alerting", Context.MODE_PRIVATE).edit();
		editor.remove("chan.init");
		editor.remove("chan.list");
		editor.remove("ip.reg");
		editor.remove("ip.reg_back_off");
		editor.remove("ip.last_reg");
		editor.commit();
	}

	
	/**
	 * Récupère l'accès aux préférences applicatives
	 * @param context le contexte applicatif
	 * @return le fichier de préférences
	 */
	private static SharedPreferences getPrefs(Context context) {
		// This name must match the one in clearAll, otherwise the two would work on different
		// files.
		return context.getSharedPreferences("com.welvelia.android.applicationmanager.prefs.alerting", Context.MODE_PRIVATE);
	}
}
