package com.welvelia.android.compat;

import android.os.Build;

/**
 * Version du SDK courant et fonctionnalités de la plateforme qui en dépendent.
 */
public class Platform {

	/**
	 * SharedPreferences.Editor.apply() : SDK &gt;= GINGERBREAD (9)
	 */
	public static final boolean editorApplySupported;

	/**
	 * MotionEvent à plusieurs pointeurs : SDK &gt;= ECLAIR (5)
	 */
	public static final boolean multiPointerSupported;

	/**
	 * VelocityTracker.getXVelocity(int) / getYVelocity(int) : SDK &gt;= ECLAIR (5)
	 */
	public static final boolean velocityAxesSupported;

	/**
	 * VelocityTracker.computeCurrentVelocity(int, float) : SDK &gt;= DONUT (4)
	 */
	public static final boolean velocityComputeFloatSupported;

	static {
		final int sdk = getSdkVersion();
		editorApplySupported = (sdk >= Build.VERSION_CODES.GINGERBREAD);
		multiPointerSupported = (sdk >= Build.VERSION_CODES.ECLAIR);
		velocityAxesSupported = (sdk >= Build.VERSION_CODES.ECLAIR);
		velocityComputeFloatSupported = (sdk >= Build.VERSION_CODES.DONUT);
	}

	/**
	 * Numéro de version SDK courante
	 */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
