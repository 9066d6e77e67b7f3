/*
 * Forwards an app-manager event to the application's current Navigator through dispatchError, so
 * callers need only an Application. The event is dropped when the application is not a
 * BaseApplication or has no navigator set.
 */
package com.welvelia.android.appmanager;

import android.app.Application;

import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.Navigator;

public class AnalyticsHelper {

    protected static final String logTag = AnalyticsHelper.class.getSimpleName();

    public static void logEvent(Application application, String hitType, String hitInfo, String hitAction) {
        if (application != null && application instanceof BaseApplication) {
            BaseApplication sfrApplication = (BaseApplication) application;
            Navigator dispatcher = sfrApplication.getNavigator();

            if (dispatcher != null) {
                dispatcher.dispatchError(hitType, hitInfo, hitAction);
            }
        }
    }

}
