/*
 * Module that registers alert channels with the server once, when AlertingPrefs reports the
 * channels are not yet initialized. It fetches the channel list through InscriptionClient and sets
 * each channel's subscribed flag from its opt-in flag. It then sends the edited list back and
 * marks the channels initialized. The AppInitializer is held only through a soft reference; if it
 * has been cleared, the refresh does nothing and action logs an analytics error event. Every event
 * delivered to onEvent wakes the module.
 */
package com.welvelia.android.appmanager2;

import android.app.Application;

import com.welvelia.android.init.AppInitializer;
import com.welvelia.android.alerting.AlertingPrefs;
import com.welvelia.android.appmanager.AnalyticsHelper;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.applicationmanager.registration.InscriptionClient;
import com.welvelia.android.model.ListEntry;
import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.b.h.initapp.InitAppException;

import java.lang.ref.SoftReference;
import java.util.List;

public class AlertModule extends Module
{
    private static final String logTag = AlertModule.class.getSimpleName();

    /**
     * The initializer may be collected while the module lives; refreshAlerts then skips all
     * network work and returns false.
     */
    protected SoftReference<AppInitializer> sourceRef;

    protected Application application;

    private boolean alertSet = true;

    public AlertModule(Application application, String name, AppInitializer ai)
    {
        super(ModuleId.APP_MANAGER_ALERT_MODULE, 1, name);
        this.application = application;
        this.sourceRef = new SoftReference<AppInitializer>(ai);
    }

    /**
     * Returns true only when the initializer is still reachable and no InitAppException is thrown.
     * A null or empty channel list still counts as success and still marks channels initialized,
     * but the second send is skipped.
     */
    private boolean refreshAlerts()
    {
        boolean result = false;
        AppInitializer ai = null;
        if (sourceRef != null)
        {
            ai = sourceRef.get();
        }

        try
        {
            if (ai != null)
            {
                NetworkHelper networkHelper = new NetworkHelper(application);

                // Passing null as the list fetches the current channels; the later call passes the
                // edited list instead.
                List<ListEntry> list = InscriptionClient.sendInscription(
                        application,
                        networkHelper,
                        ai.getRequestBuilder(),
                        null);

                if ((list != null) && (list.size() > 0))
                {
                    // make all channels visible...
                    for (ListEntry channel : list)
                    {
                        // Only opt-in channels end up subscribed.
                        channel.subscribed = channel.optIn;
                    }

                    // update the server configuration
                    InscriptionClient.sendInscription(
                            application,
                            new NetworkHelper(application),
                            ai.getRequestBuilder(),
                            list);
                }
                // Reached only after the send calls return, so an InitAppException leaves the flag
                // unset and action attempts registration again whenever it runs.
                AlertingPrefs.markChannelsInitialized(application);

                result = true;
            }
        }
        catch (InitAppException iae)
        {
        }

        return result;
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
        return true;
    }

    @Override
    public void init()
    {
    }

    @Override
    public void action()
    {
        // check channel registration
        if (!AlertingPrefs.areChannelsInitialized(application))
        {
            // Holds the outcome of the most recent attempt; action is the only place it is
            // written.
            alertSet = refreshAlerts();

            if (!alertSet)
            {
                // just log some analytics without issue display
                AnalyticsHelper.logEvent(application, "app_mgr", "alert_set_error", null);
            }
        }
    }

    @Override
    public void complete()
    {
    }
}
