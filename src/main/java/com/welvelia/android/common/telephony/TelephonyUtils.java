package com.welvelia.android.common.telephony;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Capacités téléphoniques de l'appareil.
 */
public class TelephonyUtils {

	/**
	 * Indique si l'appareil dispose de la téléphonie.
	 */
	public static boolean hasTelephony(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Même réponse que hasTelephony.
	 */
	public static boolean isTelephonyAvailable(Context context) {
		return hasTelephony(context);
	}
}
