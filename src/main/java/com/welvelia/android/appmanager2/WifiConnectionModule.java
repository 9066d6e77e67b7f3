/*
 * Offers to turn Wi-Fi off when it was connected at launch. init records the isSimOperator20810
 * result. action posts wifiConnectedAtStartEvent and waits only when four things hold: enabled,
 * that SIM test, a live Wi-Fi connection and the constructor's launch flag. On the approval event,
 * onEvent tries to disable Wi-Fi through NetworkUtils, and records success in
 * disconnectionApproved for isDisconnectionApproved to return. Every event calls wakeUp.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.d.network.NetworkUtils;

public class WifiConnectionModule extends Module {

    private static final String logTag = "[AppMgrModule " + WifiConnectionModule.class.getSimpleName() + "]";
    
	public static final ModuleEvent wifiConnectedAtStartEvent = new ModuleEvent("IS_WiFi_CONNECTED_AT_FIRST_LAUNCH");
	public static final SortableName wifiDisconnectionApprovedEvent = new SortableName("USER_APPROVED_WiFi_DISCONNECTION");
	
	private boolean wifiConnectedAtLaunch = false;
	private boolean enabled = true;
	/**
	 * Defaults to true, but init overwrites it before action reads it.
	 */
	private boolean sfrSim = true;
	private boolean wifiConnectedNow = false;
	private boolean disconnectionApproved = false;
	
	protected Context context;

	public WifiConnectionModule(Context ctx, String anId, boolean wifiConnectedAtStart) {
		super(Module.ModuleId.APP_MANAGER_NETWORK_MODULE, 1, anId);
		context = ctx;
		wifiConnectedAtLaunch = wifiConnectedAtStart;
	}
	
	/**
	 * Returns disableWifi's result, so disconnectionApproved is set only when that call reports
	 * success.
	 */
	private boolean canDisconnectWifi() {
		return NetworkUtils.disableWifi(context);
	}
	
	@Override
    protected void onEvent(SortableName name, Object... parameters) {
        super.onEvent(name, parameters);
        if (name == wifiDisconnectionApprovedEvent) {
			if (canDisconnectWifi()) {
				disconnectionApproved = true;
				wakeUp();
			} else {
				wakeUp();
			}
        } else {
            wakeUp();
        }
    }

	@Override
	public boolean checkPrecondition() throws ModuleException {
		InitialCheckModule initModule = (InitialCheckModule) super.getManager().getModule(InitialCheckModule.class);
		if (initModule.getResult().getCode() == ModuleResult.ResultCode.OK) {
			enabled = initModule.isEnabled();
		} else {
			enabled = false;
		}
		return true;
	}

	@Override
	public void init() {
		sfrSim = NetworkUtils.isSimOperator20810(context);
	}

	@Override
	public void action() {

		// Wifi is connected
		wifiConnectedNow = NetworkUtils.isWifiConnected(context);
		// Both Wi-Fi tests must hold: if Wi-Fi was connected at launch but has dropped since,
		// nothing is posted.
		if (enabled && sfrSim && wifiConnectedNow && wifiConnectedAtLaunch) {
			postEvent(wifiConnectedAtStartEvent, null);
			waitFor(0L);
		}
		
	}

	@Override
	public void complete() {
		
	}
	
	public boolean isDisconnectionApproved() {
		return disconnectionApproved;
	}
}
