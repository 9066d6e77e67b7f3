/*
 * Extends AppManagerInfo with the configuration of a module run: per-check switches, timing and
 * retry flags, the policy enums declared here, and access to the listener and modules.
 */
package com.welvelia.android.app.module;

import java.util.List;

public interface AppManagerSettings extends AppManagerInfo {
	enum AgsPolicy {
		ALWAYS, ONLY_IF_AGS_OK, NEVER
	};

	/**
	 * In WITH_WIZARD mode ModuleEventForwarder skips onStartSplashScreen after an enabled initial
	 * check.
	 */
	enum WizardMode {
		WITH_WIZARD, WITHOUT_WIZARD
	};

	enum InitAppBlocking {
		BLOCKING_FOR_INIT_APP_RESULT, NOT_BLOCKING_FOR_INIT_APP_RESULT
	};

	enum NpsType {
		NPS_X, NPS_Y
	};

	boolean isCompatibilityCheckEnabled();

	boolean isNetworkCheckEnabled();

	boolean isWifiCheckEnabled();

	boolean isTimeCheckEnabled();

	boolean isAlertEnabled();

	boolean isFinalCheckEnabled();

	String getClassName(Class<?> key);

	AppManagerListener getListener();

	boolean isStarted();

	boolean isUpdateRequired();

	String getLocale();

	String getAppVersion();

	Module getCurrentModule();

	List<Module> getModules();

	long getTimeout();

	boolean isRetryEnabled();

	boolean isOfflineAllowed();

	boolean isAutoStart();

	AgsPolicy getAgsPolicy();

	boolean isDebugMode();

	String getStoreUrl();

	boolean isWizardEnabled();

	WizardMode getWizardMode();

	InitAppBlocking getBlockingMode();

}
