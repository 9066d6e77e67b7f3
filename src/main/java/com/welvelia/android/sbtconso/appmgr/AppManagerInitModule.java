/*
 * Supplies a fixed configuration to the app manager through the AppManagerSettings getters. Nearly
 * every getter returns a literal constant, so these settings cannot change during a run. Three
 * answers depend on the instance: getClassName and getAppVersionName read from the activity, and
 * getListener lazily builds one AppMgrDialogHandler on that activity and returns it on each later
 * call. The activity must be non-null before getClassName or getAppVersionName is called. The
 * value returned by getAppPackage is computed once, when the class loads, and is shared by all
 * instances.
 */
package com.welvelia.android.sbtconso.appmgr;

import com.welvelia.android.appmanager2.ApnModule;
import com.welvelia.android.appmanager2.AppsModule;
import com.welvelia.android.appmanager2.CompatibilityModule;
import com.welvelia.android.appmanager2.CompatibilityModule2;
import com.welvelia.android.appmanager2.FinalCheckModule;
import com.welvelia.android.appmanager2.InitialCheckModule;
import com.welvelia.android.appmanager2.InitialCheckModule2;
import com.welvelia.android.appmanager2.NetworkBearerModule;
import com.welvelia.android.appmanager2.PlaneModeModule;
import com.welvelia.android.appmanager2.ProbeModule;
import com.welvelia.android.appmanager2.RoamingModule;
import com.welvelia.android.appmanager2.SimCheckModule;
import com.welvelia.android.appmanager2.TimeModule;
import com.welvelia.android.appmanager2.WifiConnectionModule;
import com.welvelia.android.appmanager2.WifiServiceModule;
import com.welvelia.android.app.module.AppManagerListener;
import com.welvelia.android.app.module.AppManagerSettings;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.AppManagerInfo.InitAppVersion;
import com.welvelia.android.appmanager.AppManagerListenerAdapter;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.utils.ConfigStrings;

import java.util.ArrayList;
import java.util.List;

public class AppManagerInitModule implements AppManagerSettings {
	/**
	 * Log tag
	 */
	protected static final String TAG = AppManagerInitModule.class.getSimpleName();
	
	/**
	 * Host activity: it supplies the module label strings and the package name, and the dialog
	 * handler is built on it.
	 */
	private BusinessConsoActivity activity;
	private BusinessConsoApplication application;
	/**
	 * Stays null until the first getListener or getOrCreateDialogHandler call creates it.
	 */
	private AppMgrDialogHandler dialogHandler;

	/**
	 * Computed once at class load by ConfigStrings.encryptName and returned as-is by
	 * getAppPackage; it is never recomputed per instance.
	 */
	private static final String appManagerKey = ConfigStrings.encryptName("APP_MANAGER_KEY");
	
	
	public AppManagerInitModule(BusinessConsoActivity activity, BusinessConsoApplication application) {
		super();
		this.activity = activity;
		this.application = application;
	}
	
	/**
	 * There is one AppMgrDialogHandler per instance, created on the first call. getListener returns
	 * this same object.
	 */
	public AppManagerListenerAdapter getOrCreateDialogHandler() {
		if( dialogHandler == null) {
			dialogHandler = new AppMgrDialogHandler(activity);
		}
		return dialogHandler;
	}
	
	@Override
	public WizardMode getWizardMode() {
		return WizardMode.WITHOUT_WIZARD;
	}

	@Override
	public String getClassName(Class moduleClass) {
		String name = null;
		
		// Matches on exact Class identity with ==, so a subclass of a listed module, or a null
		// argument, falls through to module_label_default. For example, a class extending
		// ApnModule gets the default label, not the network-connection one. Several module classes
		// share a single label.
		if( moduleClass == WifiServiceModule.class) {
			name = activity.getString(R.string.module_label_ags);
		} else if( moduleClass == ApnModule.class ||
				moduleClass == NetworkBearerModule.class ||
				moduleClass == ProbeModule.class ||
				moduleClass == SimCheckModule.class ||
				moduleClass == PlaneModeModule.class ||
				moduleClass == RoamingModule.class ||
				moduleClass == WifiConnectionModule.class) {
			name = activity.getString(R.string.module_label_sfr_network_connexion);
		} else if( moduleClass == InitialCheckModule.class ||
				moduleClass == InitialCheckModule2.class ) {
			name = activity.getString(R.string.module_label_preliminary_check);
		} else if( moduleClass == AppsModule.class ||
				moduleClass == CompatibilityModule.class ||
				moduleClass == CompatibilityModule2.class) {
			name = activity.getString(R.string.module_label_terminal_version_check);
		} else if( moduleClass == TimeModule.class) {
			name = activity.getString(R.string.module_label_time_check);
		} else if( moduleClass == FinalCheckModule.class) {
			name = activity.getString(R.string.module_label_wifi_reconnexion);
		} else {
			name = activity.getString(R.string.module_label_default);
		}
		
		return name;
	}
	
	
	
	@Override
	public InitAppBlocking getBlockingMode() {
		return InitAppBlocking.NOT_BLOCKING_FOR_INIT_APP_RESULT;
	}

	/**
	 * Among the boolean flags here, only isAlertEnabled and isFinalCheckEnabled return true;
	 * wizard, auto-start, network, time, Wi-Fi, compatibility, retry, offline, update, debug and
	 * started all return false.
	 */
	@Override
	public boolean isWizardEnabled() {
		return false;
	}

	@Override
	public boolean isAutoStart() {
		return false;
	}

	@Override
	public boolean isNetworkCheckEnabled() {
		return false;
	}

	@Override
	public AppManagerListener getListener() {
		// Goes through getOrCreateDialogHandler, so the listener the app manager receives is the
		// same object that callers of that method get.
		return getOrCreateDialogHandler();
	}

	@Override
	public List<Module> getModules() {
		// Returns a new empty list on each call, so no modules are supplied, and adding to the
		// returned list has no effect on later calls.
		return new ArrayList<Module>();
	}

	@Override
	public boolean isDebugMode() {
		return false;
	}

	@Override
	public boolean isTimeCheckEnabled() {
		return false;
	}

	@Override
	public AgsPolicy getAgsPolicy() {
		return AgsPolicy.ALWAYS;
	}

	@Override
	public boolean isWifiCheckEnabled() {
		return false;
	}

	@Override
	public boolean isAlertEnabled() {
		return true;
	}

	@Override
	public boolean isCompatibilityCheckEnabled() {
		return false;
	}

	@Override
	public boolean isFinalCheckEnabled() {
		return true;
	}

	@Override
	public boolean isRetryEnabled() {
		return false;
	}

	@Override
	public Module getCurrentModule() {
		// No module is reported as current, so callers receive null here, as they do from
		// getLocale.
		return null;
	}

	@Override
	public boolean isOfflineAllowed() {
		return false;
	}

	@Override
	public boolean isUpdateRequired() {
		return false;
	}

	@Override
	public String getAppVersion() {
		return "";
	}

	@Override
	public String getStoreUrl() {
		return "";
	}

	@Override
	public long getTimeout() {
		return 5000;
	}

	@Override
	public boolean isStarted() {
		return false;
	}

	@Override
	public String getLocale() {
		return null;
	}
	
	@Override
	public InitAppVersion getInitVersion() {
		return InitAppVersion.INIT_APP_V2;
	}

	@Override
	public String getAppVersionName() {
		return activity.getPackageName();
	}

	@Override
	public String getAppPackage() {
		// Returns the precomputed key rather than activity.getPackageName(); the package name is
		// what getAppVersionName returns instead.
		return appManagerKey;
	}
	
	
}
