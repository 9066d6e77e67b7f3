package com.welvelia.android.net.device;

import android.content.Context;

/**
 * This class provides an interface to get information of the current device.
 */
public class DeviceInfo {

	/**
	 * Filled on the first call and kept for the life of the process. The context arguments are not
	 * used.
	 */
	private static String cachedModel = null;
	private static String cachedBuild = null;
	
	/**
	 * Gets the model of the current device.
	 *   
	 * @param context the application context
	 * @return the model of the current device.
	 */
	public static String getModel(Context context) {
		if (cachedModel != null) {
			return cachedModel;
		} else {
			cachedModel = android.os.Build.MODEL;
			return cachedModel;
		}	
	}

	/**
	 * Gets the build ID of the current device.
	 * 
	 * @param context the application context
	 * @return the build ID of the current device.
	 */
	public static String getBuildId(Context context) {
		if (cachedBuild != null)
			return cachedBuild;
		else {
			// For these two model names, the build ID is the build timestamp in milliseconds as a
			// decimal string, not Build.DISPLAY.
			if (getModel(context).equalsIgnoreCase("samsung galaxy")) {
				cachedBuild = new Long(android.os.Build.TIME).toString();
				return cachedBuild;						
			} else if (getModel(context).equalsIgnoreCase("galaxy")) {
				cachedBuild = new Long(android.os.Build.TIME).toString();
				return cachedBuild;				
			} else {
				cachedBuild = android.os.Build.DISPLAY;
				return cachedBuild;
			}
		}
	}

}
