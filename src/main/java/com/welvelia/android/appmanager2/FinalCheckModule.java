/*
 * Decides, after the Wi-Fi module's step, whether to check again that Wi-Fi is connected, and asks
 * for a reconnection if it is not. checkPrecondition must run before init: it copies the Wi-Fi
 * module's approval flag, and init combines that flag with the policy to set checkRequired. action
 * then reads checkRequired.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;

import com.welvelia.android.app.module.AppManagerSettings;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.d.network.NetworkUtils;

public class FinalCheckModule extends Module {

	private static final String TAG =
			"[AppMgrModule " + FinalCheckModule.class.getSimpleName() + "]";

	protected Context context;

	private AppManagerSettings.AgsPolicy checkMode = AppManagerSettings.AgsPolicy.NEVER;
	private boolean checkRequired;
	private boolean wifiDisconnectionApproved = false;
	private boolean wifiConnected = false;

	public FinalCheckModule(Context context, String name, AppManagerSettings.AgsPolicy checkMode) {
		super(ModuleId.APP_MANAGER_FINAL_CHECK_MODULE, 1, name);
		this.context = context;
		this.checkMode = checkMode;
	}

	@Override
	public boolean checkPrecondition() throws ModuleException {
		// The approval is only recorded here, and the precondition itself always passes.
		WifiConnectionModule wifiModule = (WifiConnectionModule) getManager().getModule(WifiConnectionModule.class);
		this.wifiDisconnectionApproved = wifiModule.isDisconnectionApproved();
		return true;
	}

	@Override
	public void init() {
		if (wifiDisconnectionApproved) {
			// Without approval no check is made. With approval, ONLY_IF_AGS_OK checks only when
			// stored credentials exist, NEVER skips the check, and ALWAYS or any other policy
			// checks.
			switch (checkMode) {
				case ONLY_IF_AGS_OK: {
					Object credentials = AppInfoPrefs.getCredentials(context);
					if (credentials == null) {
						checkRequired = false;
					} else {
						checkRequired = true;
					}
				}
					break;
				case NEVER:
					checkRequired = false;
					break;
				case ALWAYS:
				default:
					checkRequired = true;
					break;
			}
		} else {
			checkRequired = false;
		}
	}

	@Override
	public void action() {
		// When no check is required, wifiConnected keeps its previous value, which starts as
		// false.
		if (checkRequired) {
			wifiConnected = NetworkUtils.isWifiConnected(context);
			if (!wifiConnected) {
				// Not connected: ask for a reconnection
				NetworkUtils.reconnectWifi(context);
			}
		}
	}

	@Override
	public void complete() {
		// Nothing here
	}

}
