/*
 * Base AppManagerListener bound to one BaseAppManagerActivity, with empty callbacks except three
 * that drive the activity. onInitAppResult marks the init result received, reports an INIT
 * lifecycle to the application's navigator in V2 mode, and then feeds INIT_APP_END into the
 * activity's handleEvent. onCheckPositive and onCheckNegative dismiss the blocking dialog on the
 * UI thread, and the negative one also finishes the activity. Subclasses override the remaining
 * callbacks as needed.
 */
package com.welvelia.android.appmanager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welvelia.android.app.model.AppEntry;
import com.welvelia.android.app.module.AppManagerListener;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.AppManagerInfo.InitAppVersion;
import com.welvelia.android.settings.AppSettings;
import com.welvelia.android.settings.EntryHolder;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.Navigator;

public abstract class AppManagerListenerAdapter implements AppManagerListener {

    private static final String logTag = AppManagerListenerAdapter.class.getSimpleName();

    protected BaseAppManagerActivity activity;

    public AppManagerListenerAdapter(BaseAppManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAppsLoaded(AppEntry[] entries) {

    }

    @Override
    public void onMessagesReceived(EntryHolder entryHolder) {

    }

    @Override
    public void onNewVersion(String title, String message) {

    }

    @Override
    public void onInitAppResult(boolean isStarted, boolean isBlocking) {

        // initAppResultReceived must be set before INIT_APP_END is handled, because both the blocked check and
        // SPLASH_END read it.
        activity.getState().setInitAppResultReceived(true);

        // The navigator is used without a null check, so in V2 mode it must already be installed,
        // which BaseAppManagerActivity.onCreate does. isStarted is passed as the source string
        // "true" or "false". The source only has to be non-null for dispatchLifecycle to act.
        if (activity.getConfig().getInitVersion() == InitAppVersion.INIT_APP_V2) {
            BaseApplication application = (BaseApplication) activity.getApplication();
            Navigator nav = application.getNavigator();
            nav.dispatchLifecycle(Navigator.Lifecycle.INIT, String.valueOf(isStarted));
        }

        // handleEvent posts any launch through the activity's handler rather than launching the
        // next screen here.
        activity.handleEvent(BaseAppManagerActivity.Stage.INIT_APP_END);
    }

    @Override
    public void onSimChanged() {

    }

    @Override
    public void onProgress(int step, Module.ModuleId moduleId, String msg) {
    }

    /**
     * Resolves the label resource from the package's own ApplicationInfo. Returns null only when
     * the package lookup fails.
     */
    protected String getAppName() {
        String appName = null;

        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appName = activity.getResources().getString(info.applicationInfo.labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            // DO NOTHING
        }

        return appName;
    }

    @Override
    public void onCheckPositive() {


        // Dialogs must be touched on the UI thread, so the dismissal is posted there whatever
        // thread delivers the callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissBlockingDialog();
            }
        });

    }

    /**
     * The dialog is dismissed before finish so it is not left attached to a finishing activity.
     */
    @Override
    public void onCheckNegative() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissBlockingDialog();
                activity.finish();
            }
        });
    }

    @Override
    public void onSettings(AppSettings settings) {

    }
}
