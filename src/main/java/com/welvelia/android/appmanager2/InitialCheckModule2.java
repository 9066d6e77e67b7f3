/*
 * Detects an app update at launch. action reads the installed versionName and stores it as the
 * last used version, getting back the previous one in the same call. When a previous version
 * exists and differs, it marks the application blocked in prefs and sets versionChanged. The
 * getters only hold results after action has run; before that, or after a failed package lookup,
 * they return null and false.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleException;

public class InitialCheckModule2 extends Module {
    
    private static final String logTag = "[AppMgrModule " + InitialCheckModule2.class.getSimpleName() + "]";
    
    protected final Context context;
    private String currentVersion;
    private String storedVersion;
    private boolean versionChanged;

    public InitialCheckModule2(Context ctx, String anId) {
        super(Module.ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE, 1, anId);
        context = ctx;
    }
    
    @Override
    public boolean checkPrecondition() throws ModuleException {
        return true;
    }

	@Override
	public void init() {
		
	}

	@Override
	public void action() {
		
        // Quick check for version change
        try {
            // If this lookup throws NameNotFoundException, the catch below swallows it and nothing
            // is stored.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = packageInfo.versionName;
            // The swap returns the previously stored version; null is treated as a first run, so
            // no change is reported.
            storedVersion = AppInfoPrefs.replaceLastUsedVersion(context, currentVersion); // Update prefs
            if (storedVersion!= null && !storedVersion.equals(currentVersion)) {
                // Version has changed, block the application
                AppInfoPrefs.setApplicationBlocked(context, true);
                versionChanged = true;
            }
        } catch (PackageManager.NameNotFoundException e) {}
        
	}

	@Override
	public void complete() {

	}

    public boolean isVersionChanged() {
        return versionChanged;
    }

    public String getStoredVersion() {
        return storedVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }
}
