package com.welvelia.android.compat.hardware;

import android.os.Build;

/**
 * Informations matérielles de l'appareil.
 */
public class HardwareInfo {

	/**
	 * Numéro de série matériel, ou null s'il n'est pas connu.
	 */
	@SuppressWarnings("deprecation")
	public static String getSerial() {
		String serial = Build.SERIAL;
		return (serial == null || Build.UNKNOWN.equals(serial)) ? null : serial;
	}
}
