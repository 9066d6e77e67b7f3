/*
 * Callbacks an application gets from a module run, called by ModuleEventForwarder as it turns
 * module completions and posted events into these methods; as wired there, they arrive on the
 * ModuleManager thread or on Timer threads, not the caller's.
 */
package com.welvelia.android.app.module;

import java.util.EventListener;

import com.welvelia.android.app.model.AppEntry;
import com.welvelia.android.app.module.AppManagerSettings.NpsType;
import com.welvelia.android.app.module.Module.ModuleId;
import com.welvelia.android.settings.AppSettings;
import com.welvelia.android.settings.EntryHolder;

public interface AppManagerListener extends EventListener {

	void onSimChanged();

	void onProgress(int percent, ModuleId moduleId, String moduleName);

	void onSettings(AppSettings settings);

	void onMessagesReceived(EntryHolder entryHolder);

	/**
	 * Delivered by its own Timer at least one second after the compatibility module finishes.
	 */
	void onNpsChanged(NpsType npsType);

	void onModuleDone(Module module);

	void onModuleEvent(Module module, ModuleEvent moduleEvent,
			Object... params);

	void onGreyListed(String message);

	void onNewVersion(String storedVersion, String currentVersion);

	void onAppManagerStart(boolean firstLaunch);

	/**
	 * ModuleEventForwarder calls this only for fatal errors, so fatal is true on that path.
	 */
	void onAgsTokenError(boolean fatal, int code);

	void onBadApn(boolean duringFirstLaunch, String apn);

	void onInitAppResult(boolean communicationOk, boolean duringFirstLaunch);

	void onNotSfrSim(boolean duringFirstLaunch, boolean blockingOnFirstLaunch, boolean srrSim);

	void onAppsLoaded(AppEntry[] loadedEntries);

	void onPlaneMode(boolean blocking);

	/**
	 * The forwarder takes the flag from the event's second parameter and the message from its
	 * first.
	 */
	void onBlackListed(boolean duringFirstLaunch, String message);

	void onInsufficientBearer(boolean duringFirstLaunch, boolean blocking);

	void onCheckPositive();

	void onNewVersionMandatory(boolean duringFirstLaunch, String message);

	void onProbesKo(boolean firstLaunch, boolean wifiConnected);

	void onCheckNegative();

	void onNewVersionOptional(boolean duringFirstLaunch, String message);

	void onMobileDataBlocked(boolean duringFirstLaunch, boolean wifiConnected);

	void onAppManagerEnd();

	void onStartSplashScreen();

	void onWifiConnectedAtStart();

	void onRoamingDataDisabled();

	void onBadTime();

}
