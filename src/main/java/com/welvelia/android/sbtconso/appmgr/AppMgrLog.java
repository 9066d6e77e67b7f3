/*
 * Static helpers that forward messages to the Navigator of a BaseApplication: info goes to
 * dispatchEvent, warning to logEvent, and error to logError.
 */
package com.welvelia.android.sbtconso.appmgr;

import android.app.Application;

import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.Navigator;

public final class AppMgrLog {
	/**
	 * Log tag
	 */
	protected static final String TAG = AppMgrLog.class.getSimpleName();

	
	public static void logInfo(Application application, String actionId, String message) {
		// When the application is null, is not a BaseApplication, or has no Navigator, the message
		// is silently dropped instead of raising an error; the same checks guard all three
		// methods.
		if( application != null && application instanceof BaseApplication) {
			Navigator navigator = ((BaseApplication)application).getNavigator();
			if(navigator != null) {
				navigator.dispatchEvent(actionId, message);
			}
		}
	}
	
	public static void logWarning(Application application, String actionId, String message) {
		if( application != null && application instanceof BaseApplication) {
			Navigator navigator = ((BaseApplication)application).getNavigator();
			if(navigator != null) {
				navigator.logEvent(actionId, message);
			}
		}
	}
	
	public static void logError(Application application, String actionId, String message) {
		if( application != null && application instanceof BaseApplication) {
			Navigator navigator = ((BaseApplication)application).getNavigator();
			if(navigator != null) {
				navigator.logError(actionId, message);
			}
		}
	}
}
