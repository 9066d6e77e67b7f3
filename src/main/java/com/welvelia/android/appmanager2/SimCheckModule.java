/*
 * Checks the SIM operator with the isSimOperator20810 and isSimOperator64710 tests from
 * NetworkUtils. When the first test is false, action posts notSfrSimEvent with enabled, keepGoing
 * and the second test's result. It then waits only when enabled and either keepGoing or the second
 * test holds. Every event calls wakeUp, both continue events included. checkPrecondition always
 * returns true after copying enabled from InitialCheckModule.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.d.network.NetworkUtils;

public class SimCheckModule extends Module {
    
    private static final String logTag = "[AppMgrModule " + SimCheckModule.class.getSimpleName() + "]";
    
    public static final ModuleEvent notSfrSimEvent = new ModuleEvent("IS_NOT_SFR_SIM");
	public static final SortableName notSfrSimContinueEvent = new SortableName("IS_NOT_SFR_SIM_BUT_DON_T_CARE_AND_CONTINUE");
	public static final SortableName srrSimContinueEvent = new SortableName("IS_SRR_SIM_BUT_DON_T_CARE_AND_CONTINUE");
	
	protected Context context;
	private boolean keepGoing;
	private boolean enabled = true;
	private boolean sfrSim;
	private boolean srrSim;

	public SimCheckModule(Context ctx, String anId, boolean keepGoing) {
		super(Module.ModuleId.APP_MANAGER_NETWORK_MODULE, 1, anId);
		context = ctx;
		// Constructor flag sent with the event; when true, a non-matching SIM still leads to a
		// wait for a reply.
		this.keepGoing = keepGoing;
	}

    @Override
    protected void onEvent(SortableName name, Object... parameters) {
        super.onEvent(name, parameters);
        if (name == notSfrSimContinueEvent || name == srrSimContinueEvent) {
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
		return true;
	}
	
	@Override
	public void init() {
		
	}

	@Override
	public void action() {

		// SIM is SFR ?
		sfrSim = NetworkUtils.isSimOperator20810(context);
		srrSim = NetworkUtils.isSimOperator64710(context);
		if (!sfrSim) {
			postEvent(notSfrSimEvent, enabled, keepGoing, srrSim);
			// With enabled true and both keepGoing and srrSim false, the event is posted but
			// action returns without waiting; enabled false never waits.
			if (enabled && (keepGoing || srrSim)) {
				waitFor(0L);
			}
		}
		
	}

	@Override
	public void complete() {
		
	}

}
