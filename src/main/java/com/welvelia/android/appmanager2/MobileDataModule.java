/*
 * Checks whether mobile data works by requesting a check URL without following redirects. Data
 * counts as blocked when the reply is a 302 whose Location starts with a fixed prefix.
 * checkPrecondition allows the check only off Wi-Fi, when isSimOperator20810 holds and the
 * ProbeModule result is not ERROR; it also copies the enabled flag from InitialCheckModule. When
 * the redirect is seen, action posts mobileDataKoEvent with enabled and the current Wi-Fi state,
 * then waits. Reply events call wakeUp, and the launch reply first calls launchMonCompte.
 */
package com.welvelia.android.appmanager2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welvelia.android.appmanager.BaseAppManagerActivity;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.d.network.NetworkUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class MobileDataModule extends Module {
    
    private static final String logTag = "[AppMgrModule " + MobileDataModule.class.getSimpleName() + "]";
    
    public static final ModuleEvent mobileDataKoEvent = new ModuleEvent("MOBILE_DATA_KO");
    /**
     * Both reply events are matched by reference in onEvent; any other event also wakes the
     * module.
     */
    public static final SortableName mobileDataKoContinueEvent = new SortableName("MOBILE_DATA_KO_BUT_DON_T_CARE_AND_CONTINUE");
    public static final SortableName mobileDataKoLaunchEvent = new SortableName("MOBILE_DATA_KO_AND_LAUNCH_MON_COMPTE");
    
    protected Context context;
    /**
     * Static, so the most recently constructed instance sets the URL that isMobileDataBlocked uses.
     */
    protected static String checkUrl;
    /**
     * Copied from InitialCheckModule in checkPrecondition and sent with the KO event; it is false
     * when that module did not finish OK.
     */
    private boolean enabled = true;
    private boolean mobileDataOk;

    public MobileDataModule(Context ctx, String anId, String theCheckUrl) {
        super(Module.ModuleId.APP_MANAGER_NETWORK_MODULE, 1, anId);
        context = ctx;
        checkUrl = theCheckUrl;
    }

    /**
     * Returns null when the URL is null or does not start with http. Each attempt uses a 1 s
     * connect timeout, a 5 s read timeout and no redirect following, so a redirect reply is seen
     * as it is. Any response code other than -1 ends the loop; an I/O error sleeps retryDelay and
     * retries, and the error from the final attempt is rethrown.
     */
    private static HttpURLConnection connectWithRetry(String url) throws IOException {
    	HttpURLConnection connection = null;
    	if (url != null && url.startsWith("http")) {
    		int retries = BaseAppManagerActivity.maxRetries;
    		int retryDelay = BaseAppManagerActivity.retryDelay;
	    	// Post-decrement: with maxRetries 3 the body runs three times, seeing retries as 2, 1
	    	// and 0, so 0 marks the final attempt. A maxRetries of 0 or less skips the loop and
	    	// returns null.
	    	while (retries-->0) {
	    		DataOutputStream os = null;
		        try {
		            // Spaces are the only characters escaped before the URL is built.
		            URL targetUrl = new URL(url.replace(" ", "%20"));
		            connection = (HttpURLConnection) targetUrl.openConnection();
		            connection.setConnectTimeout(1000);
		            connection.setReadTimeout(5000);
		            connection.setInstanceFollowRedirects(false);
		            connection.setRequestMethod("GET");
		            connection.setUseCaches(false);
		            connection.setDoInput(true);
		            connection.setDoOutput(false);
		            connection.connect();
		            int responseCode = connection.getResponseCode();
		            // getResponseCode reports -1 when the reply is not valid HTTP; that is the
		            // only code that leads to a retry.
		            if (responseCode != -1) {
		                /* All is fine at connection time */
		                break;
		            } else if (retries > 0) {
		                try {
		                    Thread.sleep(retryDelay);
		                } catch (InterruptedException noop) {
		                }
		            } else {
		                // Last attempt: hand back the connection as is
		                break;
		            }
		        } catch (UnknownHostException e) {
	                // Sleeps between attempts; an interrupt during the sleep rethrows the original
	                // exception at once.
	                if (retries > 0) {
	                    try {
	                        Thread.sleep(retryDelay);
	                    } catch (InterruptedException interrupted) {
	                        throw e;
	                    }
	                } else {
	                    throw e;
	                }
		        } catch (SocketException e) {
	                if (retries > 0) {
	                    try {
	                        Thread.sleep(retryDelay);
	                    } catch (InterruptedException interrupted) {
	                        throw e;
	                    }
	                } else {
	                    throw e;
	                }
		        } catch (IOException e) {
	                // Same retry rule for every other IOException, timeouts included.
	                if (retries > 0) {
	                    try {
	                        Thread.sleep(retryDelay);
	                    } catch (InterruptedException interrupted) {
	                        throw e;
	                    }
	                } else {
	                    throw e;
	                }
		        } finally {
		            if (os != null) {
		                try {
		                    os.close();
		                } catch (Exception noop) {
		                }
		            }
		        }
		    }
	    }
    	// On the last attempt this can be a connection whose code was -1, or null when no attempt
    	// ran.
    	return connection;
    }
    
    // intent de lancement de MonCompte
    public static void launchMonCompte(Context ctx) {
        // Falls back to the browser when the app is not installed or starting it throws
        // ActivityNotFoundException.
        try {
            Intent activity = ctx.getPackageManager().getLaunchIntentForPackage("com.welvelia.android.moncompte");
            if (activity == null) {
                throw new ActivityNotFoundException();
            }
            // NEW_TASK is required because ctx may not be an Activity context.
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(activity);
        } catch (ActivityNotFoundException e) {
            try {
                // If no browser handles the view intent either, the failure is ignored.
                Intent browser = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://topup.example"));
                browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(browser);
            } catch (ActivityNotFoundException e2) {
            }
        }
    }
    
    /**
     * True only when the connection returns 302 and its Location header starts with target. Any
     * exception, a null connection or any other code gives false. A connection that was opened is
     * disconnected in finally.
     */
    public static boolean isRedirectTo(String url, String target) {
        boolean result = false;
        if (url != null && target != null) {
        	HttpURLConnection connection = null;
	        try {
	            connection = connectWithRetry(url);
	            if (connection != null) {
		            // Only HTTP_MOVED_TEMP counts, so 301 or 307 redirects give false.
		            if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
		                String redirectUrl = connection.getHeaderField("Location");
		                if (redirectUrl != null) {
			                if (redirectUrl.startsWith(target)) {
			                    result = true;
			                } 
			            }
		            } else {
		                int code = connection.getResponseCode();
		            }
	            }
	        } catch (Exception e) {
	        } finally {
	        	if (connection != null) {
	        		connection.disconnect();
	        	}
	        }
        }
        return result;
    }
    
    /**
     * Uses checkUrl when an instance has set it, else a built-in default, and tests for the same
     * prefix that launchMonCompte falls back to opening.
     */
    public static boolean isMobileDataBlocked() {
        String url = "http://google.fr";
        if (checkUrl != null) {
            url = checkUrl;
        }
        return isRedirectTo(url, "http://topup.example");
    }
    
    @Override
    protected void onEvent(SortableName name, Object... parameters) {
        super.onEvent(name, parameters);
        if (name == mobileDataKoContinueEvent) {
            wakeUp();
        } else if (name == mobileDataKoLaunchEvent) {
            // launchMonCompte runs before wakeUp, on the thread delivering the event.
            launchMonCompte(context);
            wakeUp();
        } else {
            wakeUp();
        }
    }
    
    @Override
    public boolean checkPrecondition() throws ModuleException {
        // enabled comes from InitialCheckModule only when that module finished OK.
        InitialCheckModule initModule = (InitialCheckModule) super.getManager().getModule(InitialCheckModule.class);
        if (initModule.getResult().getCode() == ModuleResult.ResultCode.OK) {
            enabled = initModule.isEnabled();
        } else {
            enabled = false;
        }
        boolean result = false;
        // Returns true only when all three hold: no Wi-Fi, isSimOperator20810 true, and a probe
        // result other than ERROR.
        if (!NetworkUtils.isWifiConnected(context)) {
            if (NetworkUtils.isSimOperator20810(context)) {
            	ProbeModule probeModule = (ProbeModule) super.getManager().getModule(ProbeModule.class);
            	if (probeModule.getProbeResult().getCode() != ModuleResult.ResultCode.ERROR) {
                    result = true;
            	}
            }
        }
        return result;
    }
    
	@Override
	public void init() {
		
	}

	@Override
	public void action() {

        // SIM with mobile data, is mobile data working ?
        mobileDataOk = !isMobileDataBlocked();
        // The event is posted when isMobileDataBlocked found the redirect to the target.
        if (!mobileDataOk) {
        	// enabled and the live Wi-Fi state go out as event parameters, and waitFor(0L)
        	// follows, the same pattern the other modules use before a reply event calls wakeUp.
        	postEvent(mobileDataKoEvent, enabled, NetworkUtils.isWifiConnected(context));
        	waitFor(0L);
        }
		
	}

	@Override
	public void complete() {
		
	}
}
