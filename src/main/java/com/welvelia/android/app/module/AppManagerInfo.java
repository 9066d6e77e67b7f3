/*
 * Exposes the app's package, version name and InitAppVersion variant.
 */
package com.welvelia.android.app.module;

public interface AppManagerInfo {
	String getAppPackage();
	
	String getAppVersionName();

	InitAppVersion getInitVersion();

	enum InitAppVersion {
		INIT_APP_V1, INIT_APP_V2
	}
}
