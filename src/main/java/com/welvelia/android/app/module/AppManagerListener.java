package com.welvelia.android.app.module;

import java.util.EventListener;

import com.welvelia.android.app.model.AppEntry;
import com.welvelia.android.app.module.AppManagerSettings.NpsType;
import com.welvelia.android.app.module.Module.ModuleId;
import com.welvelia.android.settings.AppSettings;
import com.welvelia.android.settings.EntryHolder;

/**
 * Application-facing callbacks, fed by ModuleEventForwarder. Several arrive on timer or manager
 * threads rather than the caller's thread, so implementations must hop to the UI thread
 * themselves.
 */
public interface AppManagerListener extends EventListener {

	void onStarted();

	/**
	 * percent runs from 0 to 100, as computed by ListenerDispatcher.dispatchProgress.
	 */
	void onProgress(int percent, ModuleId moduleId, String moduleName);

	void onSettings(AppSettings settings);

	void onEntries(EntryHolder entryHolder);

	void onNpsChanged(NpsType npsType);

	void onModuleDone(Module module);

	void onModuleEvent(Module module, ModuleEvent moduleEvent,
			Object... params);

	void onMessage(String number);

	void onMessagePair(String msg1, String msg2);

	void onFlagChanged(boolean state);

	void onCodeResult(boolean fatal, int code);

	void onTextResult(boolean state, String text);

	void onPairResult(boolean state1, boolean state2);

	void onTripleResult(boolean state1, boolean state2, boolean state3);

	void onAppsLoaded(AppEntry[] loadedEntries);

	void onToggle(boolean state);

	void onToggleText(boolean state, String text);

	void onToggleFlags(boolean state1, boolean state2);

	void onCompleted();

	void onCompletedText(boolean mandatory, String link);

	void onCompletedFlags(boolean mandatory, boolean link);

	void onReset();

	void onResetText(boolean optional, String link);

	void onResetFlags(boolean optional, boolean link);

	void onBlocked();

	void onWizardRequested();

	void onWaitingDone();

	void onRetry();

	void onAlert();

}
