/*
 * Flags a missing radio link. checkPrecondition copies enabled from InitialCheckModule and lets
 * the module run only when TelephonyUtils reports telephony. init fetches the TelephonyManager.
 * action posts planeModeEvent and waits when airplane mode is on or, if operator checking was
 * requested, when no network operator is reported. Any incoming event calls wakeUp.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.common.telephony.TelephonyUtils;
import com.welvelia.android.d.network.NetworkUtils;

public class PlaneModeModule extends Module {

    private static final String logTag = "[AppMgrModule " + PlaneModeModule.class.getSimpleName() + "]";
    
	public static final ModuleEvent planeModeEvent = new ModuleEvent("IS_PLANE_MODE");
	public static final SortableName planeModeContinueEvent = new SortableName("PLANE_MODE_BUT_DON_T_CARE_AND_CONTINUE");
	
	private TelephonyManager telephony;
	/**
	 * Set by the constructor; false skips the operator test, so only airplane mode raises the
	 * event.
	 */
	private boolean checkOperator = true;
	private boolean enabled = true;
	private boolean planeMode;
	
	protected Context context;

	public PlaneModeModule(Context ctx, String anId, boolean checkOp) {
		super(Module.ModuleId.APP_MANAGER_NETWORK_MODULE, 1, anId);
		context = ctx;
		checkOperator = checkOp;
	}
	
	@Override
    protected void onEvent(SortableName name, Object... parameters) {
        super.onEvent(name, parameters);
        if (name == planeModeContinueEvent) {
			wakeUp();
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
		return TelephonyUtils.isTelephonyAvailable(context);
	}

	@Override
	public void init() {
		// Must run before action; until then telephony is null and hasNetworkOperator returns
		// false.
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public void action() {
		planeMode = isAirplaneModeOn();
		if (planeMode) {
			// enabled travels as the event's only parameter; the module waits whatever its value.
			postEvent(planeModeEvent, enabled);
			waitFor(0L);
		} else if (checkOperator) {
			// SIM Valid ?
    		if (!hasNetworkOperator()) {
    			postEvent(planeModeEvent, enabled);
    			waitFor(0L);
    		}
		}
	}

	@Override
	public void complete() {}

	public boolean isAirplaneModeOn() {
		return NetworkUtils.isAirplaneModeOn(context);
	}
	
	/**
	 * False when the manager is missing or getNetworkOperator gives null or an empty string.
	 */
	public boolean hasNetworkOperator() {
		return telephony != null 
				&& telephony.getNetworkOperator() != null 
				&& !telephony.getNetworkOperator().equals("");
	}
}
