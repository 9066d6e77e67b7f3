/*
 * Bridges the module run to an AppManagerListener. Registered as a ModuleListener, it turns each
 * module completion and posted event into the matching application callback, picking the case by
 * the module's concrete type and comparing events by identity. Event parameters are positional, so
 * each branch relies on the module posting them in the order and types it casts to. Modules marked
 * APPLICATION_MODULE that match none of the known types have their completions and events passed
 * through unchanged, and the end of the run becomes onAppManagerEnd.
 */
package com.welvelia.android.app.module;

import com.welvelia.android.app.model.AppEntry;
import com.welvelia.android.app.module.AppManagerSettings.WizardMode;
import com.welvelia.android.app.module.Module.ModuleId;
import com.welvelia.android.appmanager2.ApnModule;
import com.welvelia.android.appmanager2.AppsModule;
import com.welvelia.android.appmanager2.CompatibilityModule;
import com.welvelia.android.appmanager2.CompatibilityModule2;
import com.welvelia.android.appmanager2.InitialCheckModule;
import com.welvelia.android.appmanager2.InitialCheckModule2;
import com.welvelia.android.appmanager2.MobileDataModule;
import com.welvelia.android.appmanager2.NetworkBearerModule;
import com.welvelia.android.appmanager2.PlaneModeModule;
import com.welvelia.android.appmanager2.ProbeModule;
import com.welvelia.android.appmanager2.RoamingModule;
import com.welvelia.android.appmanager2.SimCheckModule;
import com.welvelia.android.appmanager2.TimeModule;
import com.welvelia.android.appmanager2.WifiConnectionModule;
import com.welvelia.android.appmanager2.WifiServiceModule;
import com.welvelia.android.settings.AppSettings;
import com.welvelia.android.settings.EntryHolder;

import java.util.Timer;
import java.util.TimerTask;

public class ModuleEventForwarder implements ModuleListener {
	private static final String TAG = "[AppMgrModule " + ModuleEventForwarder.class.getSimpleName() + "]";
	
	private AppManagerListener listener;
	private WizardMode wizardMode;
	/**
	 * Time budget measured from the manager's start; the NPS notice is held until it runs out,
	 * with a floor of one second.
	 */
	private long timeoutMs = 2000;
	/**
	 * Holds the last computed NPS delay; each compatibility completion overwrites it.
	 */
	private long delayMs = 2000;

	public ModuleEventForwarder(AppManagerListener listener,
			WizardMode wizardMode, long timeoutMs) {
		super();
		this.listener = listener;
		this.wizardMode = wizardMode;
		this.timeoutMs = timeoutMs;
	}

	@Override
	public void onProgress(int currentOrder, ModuleId id, String description) {
		listener.onProgress(currentOrder, id, description);		
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onModuleDone(final Module module) {
		// Each instanceof branch is exclusive, so a module matching an earlier type never reaches
		// a later branch or the APPLICATION_MODULE pass-through.
		if (module instanceof InitialCheckModule) {
			final InitialCheckModule initialCheckModule = (InitialCheckModule) module;
			// Enabled sets the flag true and starts, and asks for the splash screen only when wizardMode
			// is not WITH_WIZARD. Disabled sets the flag false and always asks for the splash screen.
			if (initialCheckModule.isEnabled()) {

				listener.onAppManagerStart(true);
				listener.onSimChanged();
				if (wizardMode != WizardMode.WITH_WIZARD)
					listener.onStartSplashScreen();
			} else {
				listener.onAppManagerStart(false);
				listener.onStartSplashScreen();
			}
		} else if (module instanceof InitialCheckModule2) {
			final InitialCheckModule2 initialCheckModule2 = (InitialCheckModule2) module;
			if (initialCheckModule2.isVersionChanged()) {

				listener.onNewVersion(initialCheckModule2.getStoredVersion(),
						initialCheckModule2.getCurrentVersion());
			}
		} else if (module instanceof CompatibilityModule2) {
			final CompatibilityModule2 compatibilityModule2 = (CompatibilityModule2) module;
			if (compatibilityModule2.hasNps()) {

				final Timer npsTimer = new Timer(ModuleEventForwarder.class.getSimpleName() + "_"
						+ System.currentTimeMillis());				
				long ts = compatibilityModule2.getManager().getStartTime();
				long current = System.currentTimeMillis();
				// E.g. timeoutMs 2000 and a start 700 ms ago give 1300 ms; a start 1500 ms ago
				// gives 500, raised to 1000.
				delayMs = timeoutMs - (current-ts);
				if(delayMs <= 1000) delayMs = 1000;
				
				// forwarding NPS events
				npsTimer.schedule((new TimerTask() {
					public void run() {
						listener.onNpsChanged(compatibilityModule2.getNpsType());
						npsTimer.cancel();
					}
				}), delayMs);
			}
		} else {
			// Completions of other app-manager modules, of InitialCheckModule2 without a version
			// change and of CompatibilityModule2 without NPS produce no callback.
			if (module.getModuleId() == ModuleId.APPLICATION_MODULE) {
				listener.onModuleDone(module);
			}

		}
	}

	
	@Override
	public void onModuleEvent(Module module, ModuleEvent moduleEvent,
			Object... params) {

		// Events a known module type posts that match none of its constants are dropped.
		if (module instanceof PlaneModeModule) {
			if (moduleEvent == PlaneModeModule.planeModeEvent) {
				listener.onPlaneMode(((Boolean) params[0]));
			}
		} else if (module instanceof WifiConnectionModule) {
			if (moduleEvent == WifiConnectionModule.wifiConnectedAtStartEvent) {
				listener.onWifiConnectedAtStart();
			}
		} else if (module instanceof RoamingModule) {
			if (moduleEvent == RoamingModule.roamingDataDisabledEvent)
				listener.onRoamingDataDisabled();
		} else if (module instanceof SimCheckModule) {
			if (moduleEvent == SimCheckModule.notSfrSimEvent) {
				// Expects three Booleans in listener order; a missing or differently typed
				// parameter throws here on the posting Timer thread, where ListenerDispatcher
				// swallows the RuntimeException.
				listener.onNotSfrSim(((Boolean) params[0]),
						((Boolean) params[1]), ((Boolean) params[2]));
			}
		} else if (module instanceof NetworkBearerModule) {
			if (moduleEvent == NetworkBearerModule.insufficientBearerCode) {
				listener.onInsufficientBearer(((Boolean) params[0]),
						((Boolean) params[1]));
			}

		} else if (module instanceof ApnModule) {
			if (moduleEvent == ApnModule.badApnCode) {
				listener.onBadApn(((Boolean) params[0]),
						((String) params[1]));
			}
		} else if (module instanceof ProbeModule) {
			if (moduleEvent == ProbeModule.probesKoCode) {
				listener.onProbesKo(((Boolean) params[0]), ((Boolean) params[1]));
			}
		} else if (module instanceof MobileDataModule) {
			if (moduleEvent == MobileDataModule.mobileDataKoEvent) {
				listener.onMobileDataBlocked(((Boolean) params[0]),
						((Boolean) params[1]));
			}

		} else if (module instanceof TimeModule) {
			if (moduleEvent == TimeModule.badTimeCode) {
				listener.onBadTime();
			}
		} else if (module instanceof CompatibilityModule) {
			if (moduleEvent == CompatibilityModule.COMMUNICATION_OK_EVENT) {
				listener.onInitAppResult(true, ((Boolean) params[0]));
			} else
				if (moduleEvent == CompatibilityModule.COMMUNICATION_KO_EVENT) {
					listener.onInitAppResult(false, ((Boolean) params[0]));
				} else if (moduleEvent == CompatibilityModule.CONFIGURATION_RECEIVED_EVENT) {
					listener.onSettings((AppSettings) params[0]);
				} else if (moduleEvent == CompatibilityModule.MESSAGES_RECEIVED_EVENT) {
					listener.onMessagesReceived((EntryHolder) params[0]);
				} else if (moduleEvent == CompatibilityModule.BLACK_LIST_EVENT) {
					// Black-list and new-version events carry the message first and the flag
					// second, the reverse of the listener's arguments.
					listener.onBlackListed(((Boolean) params[1]),
							((String) params[0]));
				} else if (moduleEvent == CompatibilityModule.GREY_LIST_EVENT) {
					listener.onGreyListed(((String) params[0]));
				} else if (moduleEvent == CompatibilityModule.NEW_VERSION_MANDATORY_EVENT) {
					listener.onNewVersionMandatory(((Boolean) params[1]),
							((String) params[0]));
				} else if (moduleEvent == CompatibilityModule.NEW_VERSION_OPTIONAL_EVENT) {
					listener.onNewVersionOptional(((Boolean) params[1]),
							((String) params[0]));
				} else if (moduleEvent == CompatibilityModule.CHECK_POSITIVE_EVENT) {
					listener.onCheckPositive();
				} else if (moduleEvent == CompatibilityModule.CHECK_NEGATIVE_EVENT) {
					listener.onCheckNegative();
				}
		} else if (module instanceof AppsModule) {
			if (moduleEvent == AppsModule.ADD_APPLICATIONS_EVENT) {
				// Casts the whole varargs array, so the module must post an AppEntry[] as the sole
				// argument, which Java passes through as the params array itself.
				listener.onAppsLoaded((AppEntry[]) params);
			}
		} else if(module instanceof WifiServiceModule){
			if(moduleEvent == WifiServiceModule.fetchErrorCode){
				boolean fatal = ((Boolean) params[0]);
				int code = ((Integer) params[1]); 
				// Non-fatal fetch errors produce no callback.
				if(fatal) listener.onAgsTokenError(fatal, code);
			}
		} else if (module.getModuleId() == ModuleId.APPLICATION_MODULE) {
			// Only reached for modules of none of the known types; params are passed on as
			// received.
			listener.onModuleEvent(module, moduleEvent, params);
		}

	}

	/**
	 * Every finished run is reported as onAppManagerEnd, whatever the modules' outcomes.
	 */
	@Override
	public void onEnd() {
		listener.onAppManagerEnd();
	}

}
