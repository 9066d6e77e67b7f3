/*
 * Runs a push registration step in the module sequence. action looks up a stored IP registration
 * and, when none is stored, starts a registration through RegistrationService and calls
 * waitFor(6000L). The inner listener turns the registration callback into a completion or failure
 * event, posted through the manager. onEvent records the outcome, on completion also sending an
 * empty inscription built from the initializer's request builder, and then calls wakeUp. The
 * initializer is held only through a soft reference, so that follow-up can report false if it is
 * no longer reachable.
 */
package com.welvelia.android.appmanager2;

import android.app.Application;

import com.welvelia.android.init.AppInitializer;
import com.welvelia.android.alerting.AlertingPrefs;
import com.welvelia.android.alerting.registration.RegistrationListener;
import com.welvelia.android.alerting.registration.RegistrationService;
import com.welvelia.android.appmanager.AnalyticsHelper;
import com.welvelia.android.applicationmanager.registration.InscriptionClient;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.network.http.NetworkHelper;

import java.lang.ref.SoftReference;

public class AlertModule2 extends Module {
    
    private static final String logTag = AlertModule2.class.getSimpleName();
    
    public static final SortableName registrationCompleteEvent = new SortableName("REGISTRATION_COMPLETION");
    public static final SortableName registrationFailureEvent = new SortableName("REGISTRATION_FAILURE");
    
    protected Application application;
    /**
     * Because this is a SoftReference, register checks both the reference and its referent, and
     * returns false if either is missing.
     */
    protected SoftReference<AppInitializer> initializerRef;
    private boolean registrationDone;

    public AlertModule2(Application ctx, String anId, AppInitializer initializer) {
        super(Module.ModuleId.APP_MANAGER_ALERT_MODULE, 1, anId);
        registrationDone = true;
        application = ctx;
        initializerRef = new SoftReference<AppInitializer>(initializer);
    }

    /**
     * Returns the result of sending an empty inscription with a new NetworkHelper and the
     * initializer's request builder, or false when the initializer is unavailable.
     */
    private boolean register(){
        AppInitializer initializer = null;
        if (initializerRef != null) {
            initializer = initializerRef.get();
        }
        if (initializer != null) {
            return InscriptionClient.sendEmptyInscription(application, new NetworkHelper(application), initializer.getRequestBuilder());
        }
        return false;
    }
    
    @Override
    protected void onEvent(SortableName name, Object... parameters) {
        super.onEvent(name, parameters);
        // Events are compared by reference against the static constants, so only those exact
        // instances match. After a completion event, registrationDone depends on whether the
        // follow-up inscription succeeded.
        if (name==registrationCompleteEvent){
        	registrationDone = register();
        } else if (name==registrationFailureEvent) {
        	registrationDone = false;
        }
        // Runs for every event, including ones that match neither constant.
        wakeUp();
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
		
		// IP Push registration
        String ipRegistration = AlertingPrefs.getIpRegistration(application);
        // Registration starts only when no IP registration is stored; otherwise action returns
        // without waiting.
        if (ipRegistration == null) {
        	registrationDone = false;
			PushListener pushListener = new PushListener();
        	// The wait is entered only when RegistrationService accepted the request; the listener
        	// later posts the event that onEvent handles.
        	if (RegistrationService.register(application, pushListener)) {
				waitFor(6000L);
			}
        }
		
	}

	@Override
	public void complete() {
		
	}

    private class PushListener implements RegistrationListener {
        
        @Override
        public void onUnregistered() {
            
        }
        
        @Override
        public void onRegistrationError(String s) {
            // The error string goes to analytics before the failure event is posted.
            AnalyticsHelper.logEvent(application, "app_mgr", "ip_push_error", s);
            getManager().postOuterEvent(registrationFailureEvent);
        }
        
        @Override
        public void onRegistered(String s) {
        	getManager().postOuterEvent(registrationCompleteEvent);
        }
    }
}
