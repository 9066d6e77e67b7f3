/*
 * Module that compares the device and server times carried in the AppInitializer's config and
 * saves their difference through AppInfoPrefs. It posts badTimeCode with the absolute difference
 * when that exceeds the tolerance. It proceeds only when CompatibilityModule ended OK and a config
 * is present. init reads both times from the config and action computes the result, so init must
 * precede action. Every event reaching onEvent wakes the module.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;

import com.welvelia.android.init.AppInitializer;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;

import java.text.SimpleDateFormat;

public class TimeModule extends Module
{
    private static final String logTag = "[AppMgrModule " + TimeModule.class.getSimpleName() + "]";

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public static final ModuleEvent badTimeCode = new ModuleEvent("BAD_TIME");
    public static final SortableName badTimeContinueCode = new SortableName("BAD_TIME_BUT_DON_T_CARE_AND_CONTINUE");

    protected Context context;

    private AppInitializer timeSource;

    private boolean timeOk;

    private long deviceTime;

    private long serverTime;

    private long timeDifference;

    public TimeModule(Context context, String name, AppInitializer timeSource)
    {
        super(ModuleId.APP_MANAGER_TIME_AND_SETTINGS_MODULE, 1, name);
        this.context = context;
        this.timeSource = timeSource;
    }

    @Override
    protected void onEvent(SortableName event, Object ... params)
    {
        super.onEvent(event, params);
        if (event == badTimeContinueCode)
        {
            // continue anyway with a bad local time...
            wakeUp();
        }
        else
        {
            // wakeUp is probably a good idea anyway...
            wakeUp();
        }
    }

    @Override
    public boolean checkPrecondition() throws ModuleException
    {
        CompatibilityModule compatibilityModule = (CompatibilityModule) super.getManager().getModule(CompatibilityModule.class);

        if (compatibilityModule.getResult().getCode() != ModuleResult.ResultCode.OK)
        {
            // not compatible
            return false;
        }

        // Checking the config here guards init, which reads both time fields from it without a
        // null check.
        if (timeSource.getConfig() == null)
        {
            // no request possible...
            return false;
        }

        return true;
    }

    @Override
    public void init()
    {
        deviceTime = timeSource.getConfig().deviceTime;
        serverTime = timeSource.getConfig().serverTime;
    }

    @Override
    public void action()
    {
        // Positive when the device time is ahead of the server time.
        timeDifference = deviceTime - serverTime;

        // The signed difference is saved on every run, before the tolerance is checked.
        AppInfoPrefs.saveTimestampDelta(context, timeDifference);

        // tolerated time difference
        if ((Math.abs(timeDifference) > 10 * 60) && (deviceTime != 0))
        {
            // flagrant time discrepancy between server and device
            timeOk = false;
        }
        else
        {
            // Reached when the absolute difference is at most 600 in the config's time units, or
            // when deviceTime is 0. Example: device 1000, server 300 gives 700, over 600, so the
            // false branch is taken instead; device 0 with any server time lands here.
            timeOk = true;
        }

        if (!timeOk)
        {
            // The event carries the absolute difference, then the module pauses; onEvent calls
            // wakeUp for any event.
            postEvent(badTimeCode, Math.abs(timeDifference));
            waitFor(0);
        }

        // if OK: no event to post...
    }

    @Override
    public void complete()
    {
    }
}
