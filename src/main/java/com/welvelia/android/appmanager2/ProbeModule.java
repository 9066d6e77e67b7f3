/*
 * Module that tests real Internet access by fetching a probe URL from a primary host and, if that
 * fails, a secondary host, comparing each body with an expected token. On failure it first tries
 * one Wi-Fi reconnect when enabled, disconnection approved and retries allowed. Otherwise it posts
 * probesKoCode with the enabled flag and whether Wi-Fi is connected, then waits. It probes again
 * only after the user chose the Wi-Fi disconnect retry. Preconditions read InitialCheckModule,
 * WifiConnectionModule and NetworkBearerModule. init must run before action so the HTTP client
 * exists, and getProbeResult exposes the last outcome.
 */
package com.welvelia.android.appmanager2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.net.NetworkRetryException;
import com.welvelia.android.net.NetworkUtils;
import com.welvelia.android.network.http.NetworkHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class ProbeModule extends Module
{
    private static final String logTag = "[AppMgrModule " + ProbeModule.class.getSimpleName() + "]";

    public static final ModuleEvent convergentReconnectCode = new ModuleEvent("CONVERGENT_WO_3G_DATA_RECONNECT_WIFI");
    public static final ModuleEvent probesKoCode = new ModuleEvent("CHECK_PROBES_KO");
    public static final SortableName probesKoContinueCode = new SortableName("CHECK_PROBES_KO_BUT_DON_T_CARE_AND_CONTINUE");
    public static final SortableName wifiDisconnectRetryCode = new SortableName("CHECK_PROBES_KO_IN_WIFI_BUT_DISCONNECT_WIFI_AND_RETRY");
    public static final SortableName wifiActivateCode = new SortableName("CHECK_PROBES_KO_IN_WIFI_BUT_ACTIVATE_WIFI_PARAMETERS");

    protected Context context;

    private boolean enabled = true;

    private boolean wifiDisconnectionApproved = true;

    private boolean reconnectAllowed = true;

    /**
     * Outcome of the most recent probe round; stays false if checkProbes never probed.
     */
    private boolean probesOk;

    /**
     * Set by onEvent on the disconnect-retry response and never cleared, so once set, each later
     * failure in checkProbes probes again after the wait until the round limit.
     */
    private boolean wifiRetryRequested = false;

    /**
     * Limits the Wi-Fi reconnect attempt to one per module instance.
     */
    private boolean reconnectRequested = false;

    private boolean retryEnabled;

    private NetworkHelper probeClient;

    public ProbeModule(Context context, String name, boolean retryEnabled)
    {
        super(ModuleId.APP_MANAGER_NETWORK_MODULE, 1, name);
        this.context = context;
        this.retryEnabled = retryEnabled;
    }

    /**
     * Recursive: retryCount starts at 1 and rounds run only while it is at most 3. Example with
     * reconnect allowed and a Wi-Fi retry requested, every probe failing: round 1 reconnects,
     * round 2 posts and waits, round 3 posts and waits, and the call with 4 returns without
     * probing.
     */
    private void checkProbes(int retryCount)
    {
        if (retryCount <= 3)
        {
            probesOk = probesReachable(probeClient);
            if (!probesOk)
            {
                // first, try to reconnect, if possible ...
                if (enabled && wifiDisconnectionApproved && retryEnabled && !reconnectRequested)
                {
                    reconnectRequested = true;

                    postEvent(convergentReconnectCode);
                    // turn WiFi back on, and retry a GSM connection...
                    if (!com.welvelia.android.d.network.NetworkUtils.isWifiConnected(context))
                    {
                        com.welvelia.android.d.network.NetworkUtils.reconnectWifi(context);
                    }

                    try
                    {
                        NetworkUtils.getNetworkInfo(context);
                    }
                    catch (NetworkRetryException e2)
                    {
                        reconnectAllowed = false;
                    }

                    // Probes again whether or not the lookup succeeded; that round cannot
                    // reconnect again because reconnectRequested is now true.
                    checkProbes(retryCount + 1);
                }
                else
                {
                    // local connection has no Internet access...
                    postEvent(probesKoCode, enabled,
                            com.welvelia.android.d.network.NetworkUtils.isWifiConnected(context));
                    waitFor(0);

                    // Checked after the wait, so a disconnect-retry response handled by onEvent
                    // before this point leads to another round.
                    if (wifiRetryRequested)
                    {
                        checkProbes(retryCount + 1);
                    }
                }
            }
        }
    }

    /**
     * Returns true only for an HTTP 200 whose body, with carriage returns, newlines and spaces
     * removed, equals the expected token ignoring case. A null connection or stream, any other
     * status, or any exception yields false.
     */
    private static boolean probeUrl(NetworkHelper client, String urlStr)
    {
        boolean res = false;

        try
        {
            HttpURLConnection connection = client.openConnection(urlStr, 0);
            if (connection != null)
            {
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream nis = connection.getInputStream();
                    if (nis != null)
                    {
                        String responseBody = NetworkHelper.readStream(nis).replaceAll("\r", "").replaceAll("\n", "").replaceAll(" ", "");
                        if (responseBody.trim().equalsIgnoreCase("ABCd"))
                        {
                            // validation ok...
                            res = true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // network error
        }

        return res;
    }

    private static boolean probesReachable(NetworkHelper client)
    {
        // The || short-circuits, so the secondary URL is fetched only when the primary check
        // fails.
        return probeUrl(client, "http://probe-primary.example/4o.zzz") || probeUrl(client, "http://probe-secondary.example/4o.zzz");
    }

    @Override
    protected void onEvent(SortableName event, Object ... params)
    {
        super.onEvent(event, params);
        if (event == probesKoContinueCode)
        {
            // continue anyway without a network ...
            wakeUp();
        }
        else if (event == wifiDisconnectRetryCode)
        {
            // Wi-Fi is disabled only if currently enabled; the result of disableWifi is ignored
            // and the retry is requested either way.
            if (com.welvelia.android.d.network.NetworkUtils.isWifiEnabled(context))
            {
                if (com.welvelia.android.d.network.NetworkUtils.disableWifi(context))
                {
                }
            }

            wifiRetryRequested = true;
            wakeUp();
        }
        else if (event == wifiActivateCode)
        {
            try
            {
                // Opens the system wireless settings screen; when no activity handles it, the
                // module still wakes and continues.
                Intent wifiIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                context.startActivity(wifiIntent);
            }
            catch (ActivityNotFoundException atsx)
            {
                // no activity for this Intent on the device, can't do much...
            }

            wakeUp();
        }
        else
        {
            // wake up is probably a good idea anyway...
            wakeUp();
        }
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

        NetworkBearerModule networkBearerModule = (NetworkBearerModule) super.getManager().getModule(NetworkBearerModule.class);
        // A false value here makes action report failure before it starts probing.
        reconnectAllowed = networkBearerModule.isReconnectAllowed();

        return true;
    }

    @Override
    public void init()
    {
        probeClient = new NetworkHelper(context);
    }

    @Override
    public void action()
    {
        // When reconnecting was already ruled out, failure is reported up front, and checkProbes
        // still runs afterwards.
        if (!reconnectAllowed)
        {
            postEvent(probesKoCode, enabled,
                    com.welvelia.android.d.network.NetworkUtils.isWifiConnected(context));

            waitFor(0);
        }

        checkProbes(1);
    }

    @Override
    public void complete()
    {
    }

    /**
     * Reflects probesOk from the last action; before any probe succeeds it reports ERROR.
     */
    public ModuleResult getProbeResult()
    {
        if (probesOk)
        {
            // all is well
            return new ModuleResult(ModuleResult.ResultCode.OK);
        }
        else
        {
            // no probe answered
            return new ModuleResult(ModuleResult.ResultCode.ERROR);
        }
    }
}
