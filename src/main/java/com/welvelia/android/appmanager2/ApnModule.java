/*
 * Module that checks the access point name of the active mobile connection and reports a missing,
 * empty or listed name by posting badApnCode with the enabled flag and the name. checkPrecondition
 * copies the enabled flag from InitialCheckModule's result. It also takes whether the APN check
 * applies from NetworkBearerModule.isReconnectAllowed, so those modules' state must be settled
 * first. Every branch that posts the event then calls waitFor(0), and onEvent calls wakeUp for any
 * event received.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.net.NetworkRetryException;
import com.welvelia.android.net.NetworkUtils;

public class ApnModule extends Module
{
    private static final String logTag = "[AppMgrModule " + ApnModule.class.getSimpleName() + "]";

    public static final ModuleEvent badApnCode = new ModuleEvent("BAD_APN");
    public static final SortableName badApnContinueCode = new SortableName("BAD_APN_BUT_DON_T_CARE_AND_CONTINUE");

    protected Context context;

    private ConnectivityManager connectivityManager;

    /**
     * Set by action: true when the APN is missing, empty, one of the listed names, or could not be
     * read.
     */
    private boolean apnInvalid;

    private boolean enabled = true;

    private boolean apnCheckEnabled = true;

    public ApnModule(Context context, String name)
    {
        super(ModuleId.APP_MANAGER_NETWORK_MODULE, 1, name);
        this.context = context;
    }

    /**
     * Returns the extra info of the mobile network when the active network type is mobile,
     * otherwise null, which action treats as invalid.
     */
    private String readApnName(int accessPoint) throws NetworkRetryException
    {
        String apnName = null;

        // A NetworkRetryException from this lookup propagates through getApnName to action, which
        // treats it like an invalid APN.
        int type = NetworkUtils.getNetworkInfo(connectivityManager).getType();
        if (type == ConnectivityManager.TYPE_MOBILE)
        {
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            apnName = mobileInfo.getExtraInfo();
        }

        return apnName;
    }

    @Override
    protected void onEvent(SortableName event, Object ... params)
    {
        super.onEvent(event, params);
        if (event == badApnContinueCode)
        {
            // continue anyway without apn...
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
        // enabled becomes false unless InitialCheckModule ended with an OK result code, in which
        // case that module's own enabled flag is copied.
        InitialCheckModule initialCheckModule = (InitialCheckModule) super.getManager().getModule(InitialCheckModule.class);
        if (initialCheckModule.getResult().getCode() == ModuleResult.ResultCode.OK)
        {
            enabled = initialCheckModule.isEnabled();
        }
        else
        {
            enabled = false;
        }

        NetworkBearerModule networkBearerModule = (NetworkBearerModule) super.getManager().getModule(NetworkBearerModule.class);
        // When the bearer module has given up reconnecting, action skips reading the APN and
        // reports it invalid straight away.
        apnCheckEnabled = networkBearerModule.isReconnectAllowed();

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
        if (!apnCheckEnabled)
        {
            postEvent(badApnCode, enabled, null);

            apnInvalid = true;
            // Each posted badApnCode in this method is followed by waitFor(0), pairing the pause
            // with the wakeUp done in onEvent.
            waitFor(0);
        }
        else
        {
            try
            {
                String apn = getApnName();
                // Comparisons ignore case; null and empty are tested first, so equalsIgnoreCase is
                // never called on a null name.
                if ((apn == null) || (apn.equalsIgnoreCase(""))
                 || (apn.equalsIgnoreCase("sl2sfr")) || (apn.equalsIgnoreCase("wapsfr")))
                {
                    apnInvalid = true;
                }
                else
                {
                    apnInvalid = false;
                }

                if (apnInvalid)
                {
                    postEvent(badApnCode, enabled, apn);
                    waitFor(0);
                }
            }
            catch (NetworkRetryException e)
            {
                postEvent(badApnCode, enabled, null);

                apnInvalid = true;
                waitFor(0);
            }
        }
    }

    @Override
    public void complete()
    {
    }

    public String getApnName() throws NetworkRetryException
    {
        return readApnName(0);
    }
}
