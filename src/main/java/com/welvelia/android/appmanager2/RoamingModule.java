/*
 * Detects roaming while data roaming is switched off. checkPrecondition always lets the module run
 * after copying enabled from InitialCheckModule, which is false unless that module finished OK.
 * action reads both states from NetworkUtils and posts roamingDataDisabledEvent when roaming is on
 * without data roaming. It waits only when enabled, so a disabled module posts the event and
 * carries on. Every incoming event calls wakeUp.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.d.network.NetworkUtils;

public class RoamingModule extends Module {
    
    private static final String logTag = "[AppMgrModule " + RoamingModule.class.getSimpleName() + "]";
    
    public static final ModuleEvent roamingDataDisabledEvent = new ModuleEvent("IS_ON_ROAMING_AND_DATA_DISABLED");
    public static final SortableName roamingDataDisabledContinueEvent = new SortableName("IS_ON_ROAMING_AND_DATA_DISABLED_BUT_DON_T_CARE_AND_CONTINUE");
    
    protected Context context;
    private boolean enabled = true;
    private boolean onRoaming;
    private boolean dataRoamingAllowed;

    public RoamingModule(Context ctx, String anId) {
        super(Module.ModuleId.APP_MANAGER_NETWORK_MODULE, 1, anId);
        context = ctx;
    }
    
    @Override
    protected void onEvent(SortableName name, Object... parameters) {
        super.onEvent(name, parameters);
        wakeUp();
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
		
	}

	@Override
	public void action() {

        // On roaming + Data roaming disabled
        onRoaming = NetworkUtils.isRoaming(context);
        dataRoamingAllowed = NetworkUtils.isDataRoamingAllowed(context);
        // Roaming with data roaming allowed, or not roaming at all, posts nothing.
        if (onRoaming && !dataRoamingAllowed) {
        	postEvent(roamingDataDisabledEvent, null);
        	// Unlike the plane-mode check, the wait here depends on enabled.
        	if (enabled) {
        		waitFor(0L);
        	}
        }
		
	}

	@Override
	public void complete() {
		
	}
}
