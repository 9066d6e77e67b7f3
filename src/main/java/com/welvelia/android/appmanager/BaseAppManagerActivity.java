/*
 * Splash-stage activity that runs a chain of startup check modules and launches the next screen
 * once the chain and splash have reached the points its wizard and blocking settings require.
 * onCreate copies settings into shared static fields, installs the analytics tracker as the
 * application's navigator, adds the modules in a fixed order (some only when config flags allow),
 * registers listeners and starts the chain. Completion signals arrive as Stage values, and
 * handleEvent combines them with AppStatus flags to show or dismiss the blocking dialog, finish,
 * or post the launch. Lifecycle callbacks forward START, STOP and DESTROY to the tracker and pause
 * or resume the chain.
 */
package com.welvelia.android.appmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Surface;

import com.welvelia.android.init.AppInitializer;
import com.welvelia.android.alerting.AlertingPrefs;
import com.welvelia.android.alerting.AlertingService;
import com.welvelia.android.animation.AnimatedSplashLayout;
import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.applicationmanager.registration.AppSessionStore;
import com.welvelia.android.applicationmanager.registration.StatsStore;
import com.welvelia.android.app.module.AppManagerSettings;
import com.welvelia.android.app.module.AppStatus;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleEventForwarder;
import com.welvelia.android.app.module.ModuleListener;
import com.welvelia.android.app.module.ModuleManager;
import com.welvelia.android.appmanager2.AlertModule;
import com.welvelia.android.appmanager2.AlertModule2;
import com.welvelia.android.appmanager2.ApnModule;
import com.welvelia.android.appmanager2.AppsModule;
import com.welvelia.android.appmanager2.CompatibilityModule;
import com.welvelia.android.appmanager2.CompatibilityModule2;
import com.welvelia.android.appmanager2.FinalCheckModule;
import com.welvelia.android.appmanager2.InitialCheckModule;
import com.welvelia.android.appmanager2.InitialCheckModule2;
import com.welvelia.android.appmanager2.MobileDataModule;
import com.welvelia.android.appmanager2.NetworkBearerModule;
import com.welvelia.android.appmanager2.PlaneModeModule;
import com.welvelia.android.appmanager2.ProbeModule;
import com.welvelia.android.appmanager2.RoamingModule;
import com.welvelia.android.appmanager2.SimCheckModule;
import com.welvelia.android.appmanager2.TimeModule;
import com.welvelia.android.appmanager2.WifiConnectionModule;
import com.welvelia.android.appmanager2.WifiServiceModule;
import com.welvelia.android.b.h.initapp.InitAppException;
import com.welvelia.android.b.h.strings.StringLookup;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.Navigator;
import com.welvelia.android.util.DisplayUtils;
import com.welvelia.android.lib.log.LogHelper;

public abstract class BaseAppManagerActivity extends Activity {

    private static final String logTag = BaseAppManagerActivity.class.getSimpleName();

    /**
     * Static copies of overridable settings, written in onCreate so code without an activity
     * reference can read them. For example, AnalyticsTracker.getCurrentMode reads deviceType. A
     * deviceType of -1 means onCreate has not run yet.
     */
    public static boolean debugEnabled = false;
    public static int deviceType = -1;
    public static int maxRetries = 3;
    public static int retryDelay = 500;
    public static boolean forceMobileNetwork = false;
    public static boolean rotationAllowed = true;

    protected Dialog blockingDialog = null;
    /**
     * Created with the activity on the main thread, so the runnables posted by postDeferredStart
     * run there.
     */
    protected Handler handler = new Handler();
    private AppStatus state;
    private ModuleManager taskManager;

    /**
     * The same singleton the application holds as its navigator. onStart, onStop and onDestroy use
     * it without a null check, so onCreate must have assigned it.
     */
    protected Navigator analytics;

    protected AnimatedSplashLayout splashLayout;
    protected AppInitializer appInitializer;

    /**
     * Posted rather than called directly because several stages can request the start. The
     * runnable checks isNextScreenLaunched again on the handler thread, so only the first queued run that
     * still finds it unset launches. The flag is set after launchNextScreen, so it stays unset if
     * that call throws.
     */
    private synchronized void postDeferredStart() {

        // The outer check only avoids posting after a launch. It cannot see runnables that are
        // already queued, which is why run checks again.
        if (!getState().isNextScreenLaunched()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // isFinishing stops a queued launch after finish() has been called, for
                    // example when a blocked later launch has finished the activity.
                    if (!getState().isNextScreenLaunched() &&
                            !isFinishing()) {

                        launchNextScreen();

                        getState().setNextScreenLaunched(true);
                    }
                }
            });
        }
    }

    /**
     * APP_MGR_END comes from the module chain's onEnd below and INIT_APP_END from
     * AppManagerListenerAdapter.onInitAppResult.
     */
    public enum Stage {
        APP_MGR_END,
        SPLASH_END,
        INIT_APP_END
    }

    /**
     * The dialog is created once and reused. blockingDialogShown records whether it is showing:
     * it is set here and cleared by dismissBlockingDialog, and handleEvent checks it so the dialog
     * is neither shown twice nor dismissed when it was never shown.
     */
    private void showBlockingDialog() {
        if (blockingDialog == null) {
            blockingDialog = createBlockingDialog();
            // Cancelling the dialog calls finishFromChild with this activity itself, which by
            // default finishes it.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    BaseAppManagerActivity.this.finishFromChild(BaseAppManagerActivity.this);
                }
            };
            blockingDialog.setOnCancelListener(cancelListener);
        }
        getState().setBlockingDialogShown(true);
        blockingDialog.show();
    }

    /**
     * Decision table run at each stage. It does nothing once isNextScreenLaunched is true, that is, after the
     * next screen was launched. blocked is only possible in BLOCKING_FOR_INIT_APP_RESULT mode,
     * when the prefs mark the app blocked and no network result has arrived yet.
     */
    public void handleEvent(Stage stage) {

        // Example: in blocking mode, with the prefs marking the app blocked, blocked is true on
        // every stage handled before onInitAppResult sets initAppResultReceived, and false on
        // every stage after. In non-blocking mode it is always false.
        boolean blocked = false;

        if (getConfig().getBlockingMode() == AppManagerSettings.InitAppBlocking.BLOCKING_FOR_INIT_APP_RESULT) {
            if (AppInfoPrefs.isApplicationBlocked(this) && !getState().isInitAppResultReceived()) {
                blocked = true;
            }
        }

        if (!getState().isNextScreenLaunched()) {
            boolean firstLaunch = false;

            // Any exception from isFirstLaunch is treated as a later launch.
            try {
                firstLaunch = getState().isFirstLaunch();
            } catch (Exception ex) {
                //do nothing
            }

            if (firstLaunch) {

                // On a first launch, WITH_WIZARD waits only for the module chain. WITHOUT_WIZARD
                // also reacts to the splash end. In blocking mode it proceeds only if the chain
                // already set moduleChainEnded, and otherwise shows the dialog until APP_MGR_END.
                switch (getConfig().getWizardMode()) {
                    case WITH_WIZARD:
                        // SPLASH_END and INIT_APP_END are ignored in this mode.
                        switch (stage) {
                            case APP_MGR_END:
                                postDeferredStart();
                                break;
                        }
                        break;
                    case WITHOUT_WIZARD:
                        switch (stage) {
                            case APP_MGR_END:
                                // Until the splash is shown, APP_MGR_END does nothing, and the
                                // launch is left to SPLASH_END.
                                if (getState().isSplashShown()) {
                                    if (getState().isBlockingDialogShown()) {
                                        dismissBlockingDialog();
                                    }
                                    postDeferredStart();
                                }
                                break;
                            case SPLASH_END:
                                if (getConfig().getBlockingMode() == AppManagerSettings.InitAppBlocking.BLOCKING_FOR_INIT_APP_RESULT) {
                                    if (getState().isModuleChainEnded()) {
                                        postDeferredStart();
                                    } else {
                                        if (!getState().isBlockingDialogShown()) {
                                            // APP_MGR_END later dismisses the dialog only if
                                            // isSplashShown is true by then.
                                            showBlockingDialog();
                                        }
                                    }
                                } else {
                                    postDeferredStart();
                                }
                                break;
                        }
                        break;
                }
            } else {
                // On later launches the wizard mode makes no difference. APP_MGR_END is ignored,
                // and only SPLASH_END and INIT_APP_END decide.
                switch (getConfig().getWizardMode()) {
                    case WITH_WIZARD:
                    case WITHOUT_WIZARD:
                        switch (stage) {
                            case SPLASH_END:
                                if (getState().isInitAppResultReceived()) {
                                    if (blocked) {
                                        if (!getState().isBlockingDialogShown()) {
                                            showBlockingDialog();
                                        }
                                        finish();
                                    } else {
                                        if (getState().isBlockingDialogShown()) {
                                            dismissBlockingDialog();
                                        }
                                        postDeferredStart();
                                    }
                                } else {
                                    // Example in blocking mode with the app marked blocked:
                                    // SPLASH_END before the result shows the dialog and waits.
                                    // onInitAppResult then sets the result flag, so on
                                    // INIT_APP_END blocked is false, the dialog is dismissed and
                                    // the launch is posted. Without blocking mode this branch
                                    // posts the launch at once.
                                    if (blocked) {
                                        if (!getState().isBlockingDialogShown()) {
                                            showBlockingDialog();
                                        }
                                    } else {
                                        if (getState().isBlockingDialogShown()) {
                                            dismissBlockingDialog();
                                        }
                                        postDeferredStart();
                                    }
                                }
                                break;
                            case INIT_APP_END:
                                // INIT_APP_END before the splash is shown does nothing. The later
                                // SPLASH_END finds the result received and decides then.
                                if (getState().isSplashShown()) {
                                    if (getState().isBlockingDialogShown()) {
                                        dismissBlockingDialog();
                                    }
                                    if (blocked) {
                                        finish();
                                    } else {
                                        postDeferredStart();
                                    }
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Passes the alert id to the init request. This is skipped when AppInitializer failed to
     * construct or has no request builder. A null id is passed through as is.
     */
    public void handleAlertId(String alertId) {
        if (appInitializer != null && appInitializer.getRequestBuilder() != null) {
            appInitializer.getRequestBuilder().setAlertId(alertId);
        }
    }

    public AppStatus getState() {
        return state;
    }

    public ModuleManager getTaskManager() {
        return taskManager;
    }

    public abstract AppManagerSettings getConfig();

    public BaseApplication getSfrApplication() {
        return (BaseApplication) getApplication();
    }

    /**
     * True once the next screen has been launched.
     */
    public boolean isInitialized() {
        return getState().isNextScreenLaunched();
    }

    /**
     * The flag is cleared even when no dialog was created, so afterwards the state always reads
     * not shown.
     */
    protected void dismissBlockingDialog() {
        Dialog dialog = blockingDialog;
        getState().setBlockingDialogShown(false);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected abstract void launchNextScreen();

    protected abstract Dialog createBlockingDialog();

    public abstract AppManagerDialog createAlertDialog();

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * onCreate stores this value as the alerting user id.
     */
    public String getSimSerial() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimSerialNumber();
    }

    /**
     * Returns 7 when alerting is enabled in the prefs, otherwise 0. These are the two values
     * AnalyticsTracker.getCurrentMode turns into a string.
     */
    public int getDeviceType() {
        return AlertingPrefs.isAlertingEnabled(this) ? 7 : 0;
    }

    /**
     * Overridable defaults, copied into the matching static fields by onCreate.
     */
    public int getRetryDelay() {
        return 500;
    }

    public int getMaxRetries() {
        return 3;
    }

    public boolean isForceMobileNetwork() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else so the application refers to this activity while the
        // modules set up below run.
        getSfrApplication().setCurrentActivity(this);

        if (getConfig().isWizardEnabled()) {
            LogHelper.init();
        }

        debugEnabled = isDebugEnabled();
        AlertingPrefs.saveUserId(this, getSimSerial());

        // deviceType must be set before the tracker opens a session, because getCurrentMode reads
        // it.
        deviceType = getDeviceType();
        maxRetries = getMaxRetries();
        retryDelay = getRetryDelay();

        forceMobileNetwork = isForceMobileNetwork();

        rotationAllowed = isRotationAllowed();


        StringLookup.prepare();

        // On InitAppException appInitializer stays null, and the modules below that take it receive
        // null.
        try {
            appInitializer = new AppInitializer(this, getConfig());
        } catch (InitAppException e) {
            // *** INIT APP FAILED TO INIT ***
        }

        // Installed before the chain starts, so events from AnalyticsHelper and the INIT lifecycle
        // from onInitAppResult reach the tracker. getInstance also rebinds the tracker's context
        // to this activity, which its intent checks use.
        analytics = AnalyticsTracker.getInstance(this, getConfig().getInitVersion());
        getSfrApplication().setNavigator(analytics);

        // Must exist before taskManager.start, because both listeners below read and write it.
        state = new AppStatus();

        taskManager = new ModuleManager();

        // Modules are added in a fixed order. Several depend on config flags, and the config's own
        // modules come after the built-in checks and before the alert and final-check modules.
        taskManager.addModule(new InitialCheckModule(this, getConfig().getClassName(InitialCheckModule.class), getConfig().isAutoStart()));

        taskManager.addModule(new InitialCheckModule2(this, getConfig().getClassName(InitialCheckModule2.class)));

        taskManager.addModule(new PlaneModeModule(this, getConfig().getClassName(PlaneModeModule.class), getConfig().isNetworkCheckEnabled()));
        taskManager.addModule(new WifiConnectionModule(this, getConfig().getClassName(WifiConnectionModule.class), getConfig().isDebugMode()));
        taskManager.addModule(new RoamingModule(this, getConfig().getClassName(RoamingModule.class)));
        taskManager.addModule(new SimCheckModule(this, getConfig().getClassName(SimCheckModule.class), getConfig().isWifiCheckEnabled()));
        taskManager.addModule(new NetworkBearerModule(this, getConfig().getClassName(NetworkBearerModule.class), getConfig().isAlertEnabled(), getConfig().isTimeCheckEnabled()));

        if (getConfig().isCompatibilityCheckEnabled())
            taskManager.addModule(new ApnModule(this, getConfig().getClassName(ApnModule.class)));

        if (getConfig().isFinalCheckEnabled()) {
            taskManager.addModule(new ProbeModule(this, getConfig().getClassName(ProbeModule.class), getConfig().isTimeCheckEnabled()));
        }

        if (getConfig().isStarted() && getConfig().isFinalCheckEnabled()) {
            taskManager.addModule(new MobileDataModule(this, getConfig().getClassName(MobileDataModule.class), getConfig().getLocale()));
        }

        CompatibilityModule compatibilityModule = new CompatibilityModule(this, getConfig().getClassName(CompatibilityModule.class), appInitializer, false, false, true, true);
        taskManager.addModule(compatibilityModule);

        taskManager.addModule(new AppsModule(this, getConfig().getClassName(AppsModule.class), appInitializer));

        taskManager.addModule(new CompatibilityModule2(this, getConfig().getClassName(CompatibilityModule2.class), appInitializer));

        taskManager.addModule(new TimeModule(this, getConfig().getClassName(TimeModule.class), appInitializer));

        if (getConfig().isUpdateRequired()) {
            taskManager.addModule(new WifiServiceModule(this, getConfig().getClassName(WifiServiceModule.class), getConfig().getAppVersion(), getConfig().getStoreUrl()));
        }

        taskManager.addModules(getConfig().getModules());

        // With retry enabled, the config's current module replaces the default AlertModule when
        // one is given. AlertModule2 is added only when offline use is also allowed.
        if (getConfig().isRetryEnabled()) {
            if (getConfig().getCurrentModule() == null) {
                taskManager.addModule(new AlertModule(getApplication(), getConfig().getClassName(AlertModule.class), appInitializer));
            } else {
                taskManager.addModule(getConfig().getCurrentModule());
            }
            if (getConfig().isOfflineAllowed()) {
                taskManager.addModule(new AlertModule2(getApplication(), getConfig().getClassName(AlertModule2.class), appInitializer));
            }
        }

        taskManager.addModule(new FinalCheckModule(this, getConfig().getClassName(FinalCheckModule.class), getConfig().getAgsPolicy()));

        // The forwarder is registered first, then the local listener that updates AppStatus.
        taskManager.getDispatcher().addListener(new ModuleEventForwarder(getConfig().getListener(), getConfig().getWizardMode(), getConfig().getTimeout()));

        taskManager.getDispatcher().addListener(new ModuleListener() {

            @Override
            public void onStart() {

                // onEnd saves SIM info only if this ran.
                getState().setRegistered(true);
            }

            @Override
            public void onProgress(int step, Module.ModuleId moduleId, String msg) {
            }

            // Reacts to three module types. It keeps the first-launch info for onEnd, clears the
            // stored app info when the initial check is enabled, wipes stored stats, sessions and
            // elements on a version change, and records whether an alert was shown.
            @Override
            public void onModuleDone(Module module) {
                if (module instanceof InitialCheckModule) {
                    InitialCheckModule initialModule = (InitialCheckModule) module;

                    // Kept until onEnd, which persists it.
                    getState().setFirstLaunchInfo(initialModule.getState());

                    if (initialModule.isEnabled()) {
                        AppInfoPrefs.clearAppInfo(BaseAppManagerActivity.this);
                    }
                } else if (module instanceof InitialCheckModule2) {

                    InitialCheckModule2 initialCheck2Module = (InitialCheckModule2) module;

                    if (initialCheck2Module.isVersionChanged()) {
                        StatsStore.clearStats(BaseAppManagerActivity.this);
                        AppSessionStore.clearSessions(BaseAppManagerActivity.this);
                        AppSessionStore.clearElements(BaseAppManagerActivity.this);
                    }
                } else if (module instanceof CompatibilityModule2) {
                    CompatibilityModule2 compatibilityModule2 = (CompatibilityModule2) module;

                    getState().setAlertShown(compatibilityModule2.hasNps());
                }
            }

            // Turns selected module events into "app_mgr" analytics events. The bad APN event
            // reads its detail from data[1], and the bad time event reads data[0] as a Long, so
            // those events must carry those payloads. The first-launch compatibility event marks
            // the state as updated instead.
            @Override
            public void onModuleEvent(Module module, ModuleEvent event, Object... data) {
                if (module instanceof PlaneModeModule) {
                    if (event == PlaneModeModule.planeModeEvent) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "plane_mode", null);
                    }
                } else if (module instanceof WifiConnectionModule) {
                    if (event == WifiConnectionModule.wifiConnectedAtStartEvent) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "wifi_connected_at_first_launch", null);
                    }
                } else if (module instanceof RoamingModule) {
                    if (event == RoamingModule.roamingDataDisabledEvent) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "roaming_with_data_disabled", null);
                    }
                } else if (module instanceof SimCheckModule) {
                    if (event == SimCheckModule.notSfrSimEvent) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "not_sfr_sim_card", null);
                    }
                } else if (module instanceof NetworkBearerModule) {
                    if (event == NetworkBearerModule.insufficientBearerCode) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "insufficient_bearer", null);
                    }
                } else if (module instanceof ApnModule) {
                    if (event == ApnModule.badApnCode) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "bad_apn", (String) data[1]);
                    }
                } else if (module instanceof ProbeModule) {
                    if (event == ProbeModule.probesKoCode) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "check_probes_ko", null);
                    }
                } else if (module instanceof MobileDataModule) {
                    if (event == MobileDataModule.mobileDataKoEvent) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "mobile_data_blocked", null);
                    }
                } else if (module instanceof TimeModule) {
                    if (event == TimeModule.badTimeCode) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "bad_time", String.valueOf((Long) data[0]));
                    }
                } else if (module instanceof CompatibilityModule) {
                    if (event == CompatibilityModule.FIRST_TIME_LAUNCH_EVENT) {
                        getState().setUpdated(true);
                    }
                } else if (module instanceof WifiServiceModule) {
                    if (event == WifiServiceModule.fetchErrorCode) {
                        AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "ags_fetch_error", null);
                    }
                }
            }

            @Override
            public void onEnd() {
                // Logged through the navigator installed above, before the end state is recorded.
                AnalyticsHelper.logEvent(getSfrApplication(), "app_mgr", "app_mgr_exit_status", "END_OK");
                // moduleChainEnded is set before APP_MGR_END is handled. The first-launch SPLASH_END check
                // in blocking mode relies on it.
                getState().setModuleChainEnded(true);

                if (getState().isRegistered()) {
                    AppInfoPrefs.saveSimInfo(BaseAppManagerActivity.this, getState().getFirstLaunchInfo());
                }
                handleEvent(Stage.APP_MGR_END);
            }
        });

        // Started only after both listeners are registered, so onStart and early module events
        // reach them.
        taskManager.start();

        AlertingService.cancelNotification(this);

        Intent startIntent = getIntent();
        // A missing extra yields null, which handleAlertId passes on unchanged.
        handleAlertId(startIntent.getStringExtra("com.welvelia.android.applicationmanager.alert.id"));

    }

    /**
     * Tears down the chain, the initializer and the dialog before telling the tracker about
     * DESTROY.
     */
    @Override
    protected void onDestroy() {
        getSfrApplication().clearCurrentActivity(this);

        if (getTaskManager() != null) {
            getTaskManager().destroy();
        }

        if (appInitializer != null) {
            appInitializer.reset();
        }
        // a blocked later launch finishes with its blocking dialog up
        if (blockingDialog != null) {
            blockingDialog.dismiss();
        }

        // If this activity is still the tracker's context and its intent lacks the skip extra,
        // this terminates the session and clears the application's navigator.
        analytics.dispatchLifecycle(Navigator.Lifecycle.DESTROY, logTag);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getTaskManager() != null) {
            // The chain is paused and resumed with the activity so it does not keep working while
            // the activity is in the background.
            getTaskManager().pause();
        }
        // splashLayout is never assigned here, so it is null unless a subclass sets it.
        if (splashLayout != null)
            splashLayout.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getTaskManager() != null) {
            getTaskManager().resumeManager();
        }
        if (splashLayout != null)
            splashLayout.resume();
    }

    /**
     * START is sent before super.onStart. The tracker ignores the first START, and a START after a
     * STOP opens a new session.
     */
    @Override
    protected void onStart() {
        getSfrApplication().activityStarted();
        analytics.dispatchLifecycle(Navigator.Lifecycle.START, logTag);
        super.onStart();
    }

    /**
     * STOP ends the tracker session when it follows INIT, another STOP, or a START sent with this
     * same logTag source.
     */
    @Override
    protected void onStop() {
        getSfrApplication().activityStopped();
        analytics.dispatchLifecycle(Navigator.Lifecycle.STOP, logTag);
        super.onStop();
    }

    /**
     * Copied to the static rotationAllowed in onCreate, which setRequestedOrientation reads.
     */
    public boolean isRotationAllowed() {
        return true;
    }

    /**
     * When rotation is allowed and the display is at ROTATION_270, any request is replaced by
     * plain landscape. Otherwise the request passes through unchanged. Example: a portrait request
     * made while rotated 270 degrees becomes SCREEN_ORIENTATION_LANDSCAPE.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (rotationAllowed) {
            int orientation = DisplayUtils.getOrientation(this);
            if (orientation == Surface.ROTATION_270) {
                super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                super.setRequestedOrientation(requestedOrientation);
            }
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }
}
