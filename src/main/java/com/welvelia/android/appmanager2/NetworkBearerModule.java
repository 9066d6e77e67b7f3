/*
 * Module that checks whether a usable data bearer exists. When the initial check allows it and
 * Wi-Fi disconnection was approved, a failed network lookup triggers one recovery attempt that
 * turns Wi-Fi back on. If the lookup still fails afterwards, reconnectAllowed becomes false, which
 * ApnModule and ProbeModule read in their preconditions. Whatever happened before, an unusable
 * network posts insufficientBearerCode with the enabled and retry flags. checkPrecondition reads
 * InitialCheckModule and WifiConnectionModule, so those must have produced their results first.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;
import android.net.ConnectivityManager;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.net.NetworkRetryException;
import com.welvelia.android.net.NetworkUtils;

public class NetworkBearerModule extends Module
{
    private static final String logTag = "[AppMgrModule " + NetworkBearerModule.class.getSimpleName() + "]";

    public static final ModuleEvent convergentReconnectCode = new ModuleEvent("CONVERGENT_WO_3G_BEARER_RECONNECT_WIFI");
    public static final ModuleEvent insufficientBearerCode = new ModuleEvent("INSUFFICIENT_BEARER");
    public static final SortableName insufficientBearerContinueCode = new SortableName("INSUFFICIENT_BEARER_BUT_DON_T_CARE_AND_CONTINUE");

    protected Context context;

    private boolean enabled = true;

    /**
     * Copied from WifiConnectionModule in checkPrecondition; false until then, which keeps the
     * reconnect branch in action closed.
     */
    private boolean wifiDisconnectionApproved = false;

    private ConnectivityManager connectivityManager;

    /**
     * retryEnabled and reconnectEnabled are fixed at construction. retryEnabled decides whether
     * action waits after posting insufficientBearerCode; reconnectEnabled decides whether a failed
     * lookup triggers the Wi-Fi reconnect.
     */
    private boolean retryEnabled;

    private boolean reconnectEnabled;

    /**
     * Starts true and can only change to false, when the lookup fails again after the reconnect
     * attempt; nothing in this module resets it.
     */
    private boolean reconnectAllowed = true;
    private boolean reconnectAttempted = false;

    public NetworkBearerModule(Context context, String name, boolean retryEnabled, boolean reconnectEnabled)
    {
        super(ModuleId.APP_MANAGER_NETWORK_MODULE, 1, name);
        this.context = context;
        this.retryEnabled = retryEnabled;
        this.reconnectEnabled = reconnectEnabled;
    }

    @Override
    protected void onEvent(SortableName event, Object ... params)
    {
        super.onEvent(event, params);
        wakeUp();
    }

    @Override
    public boolean checkPrecondition() throws ModuleException
    {
        InitialCheckModule initialCheckModule = (InitialCheckModule) super.getManager().getModule(InitialCheckModule.class);
        if (initialCheckModule.getResult().getCode() == ModuleResult.ResultCode.OK)
        {
            enabled = initialCheckModule.isEnabled();
        }
        else
        {
            enabled = false;
        }

        WifiConnectionModule wifiConnectionModule = (WifiConnectionModule) super.getManager().getModule(WifiConnectionModule.class);
        wifiDisconnectionApproved = wifiConnectionModule.isDisconnectionApproved();

        return true;
    }

    @Override
    public void init()
    {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void action()
    {
        // The reconnect attempt needs the module enabled and the Wi-Fi disconnection approved.
        if (enabled && wifiDisconnectionApproved)
        {
            try
            {
                // Only whether this throws matters; the returned info is discarded.
                NetworkUtils.getNetworkInfo(context);
            }
            catch (NetworkRetryException e)
            {
                if (reconnectEnabled)
                {
                    reconnectAttempted = true;

                    postEvent(convergentReconnectCode);
                    // turn WiFi back on, and retry a GSM connection..
                    if (!com.welvelia.android.d.network.NetworkUtils.isWifiConnected(context))
                    {
                        com.welvelia.android.d.network.NetworkUtils.reconnectWifi(context);
                    }

                    try
                    {
                        // This second lookup decides whether reconnecting helped; a second failure
                        // makes ApnModule skip its check and ProbeModule report failure up front.
                        NetworkUtils.getNetworkInfo(context);
                    }
                    catch (NetworkRetryException e2)
                    {
                        reconnectAllowed = false;
                    }
                }
            }
        }

        // Runs whatever happened above; the module waits only when enabled and
        // retries are enabled.
        if (!com.welvelia.android.d.network.NetworkUtils.isNetworkUsable(context, true, true, true, true, true))
        {
            // Posted whenever the network is unusable, even when enabled or retryEnabled is false;
            // only the wait depends on both flags.
            postEvent(insufficientBearerCode, enabled, retryEnabled);
            if (enabled && retryEnabled)
            {
                waitFor(0);
            }
        }
    }

    @Override
    public void complete()
    {
    }

    /**
     * Read by ApnModule and ProbeModule in checkPrecondition, so they see the value left by
     * whatever action run finished before then.
     */
    public boolean isReconnectAllowed()
    {
        return reconnectAllowed;
    }
}
