package com.welvelia.android.common.background;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welvelia.android.common.BaseApplication;

public class BackgroundService extends Service {
    private static final String TAG = BackgroundService.class.getSimpleName();
    /**
     * Without clearing the component, startService would target this receiver's class instead of
     * resolving the action.
     */
    static void redirectIntent(Context context, Intent intent) {
        // Clear the component so that the intent is resolved by its action
        intent.setComponent(null);

        // And will be stopped as soon as it is accessed
        context.startService(intent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
        // Close the current activity when the application is in background, then stop
        BaseApplication app = (BaseApplication) getApplication();
        Activity activity = app.getCurrentActivity();
        
        // Finishes only when nothing is started and an activity is still referenced; the service
        // stops itself either way.
        if (!app.hasActiveActivity() && activity != null) {
        	// Close any open view
            activity.finish();
        }
        stopSelf();
    }
}
