package com.welvelia.android.tools.intent;

import android.content.Intent;

/**
 * Outils sur les Intent.
 */
public class IntentUtils {

	/**
	 * Restreint l'intent aux composants du paquet donné.
	 */
	public static void setPackage(Intent intent, String packageName) {
		intent.setPackage(packageName);
	}
}
