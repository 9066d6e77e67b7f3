package com.welvelia.android.sbtconso;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.welvelia.android.app.module.AppManagerSettings;
import com.welvelia.android.appmanager.AppManagerDialog;
import com.welvelia.android.appmanager.BaseAppManagerActivity;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.PageController;
import com.welvelia.android.common.controller.view.ViewRegistry;
import com.welvelia.android.view.compat.ViewLayerFacade;
import com.welvelia.android.util.DisplayUtils;
import com.welvelia.android.sbtconso.appmgr.AppManagerInitModule;
import com.welvelia.android.sbtconso.appmgr.AppMgrLog;
import com.welvelia.android.sbtconso.appmgr.AppMgrNavigator;
import com.welvelia.android.sbtconso.appmgr.AppMgrViewAnimator;
import com.welvelia.android.sbtconso.dataaccess.ConfigJsonRepository;
import com.welvelia.android.sbtconso.dataaccess.ConfigRepository;
import com.welvelia.android.sbtconso.dataaccess.FlagRepository;
import com.welvelia.android.sbtconso.dataaccess.FlagSyncRepository;
import com.welvelia.android.sbtconso.dataaccess.ResultListener;
import com.welvelia.android.sbtconso.data.model.ForfaitSettings;
import com.welvelia.android.sbtconso.data.model.Option;
import com.welvelia.android.sbtconso.data.model.api.Summary;
import com.welvelia.android.sbtconso.enabler.theme.BlockingDialog;
import com.welvelia.android.sbtconso.enabler.theme.DrawerMenu;
import com.welvelia.android.sbtconso.enabler.theme.MessageDialog;
import com.welvelia.android.sbtconso.view.screen.AuthenticationPage;
import com.welvelia.android.sbtconso.view.screen.ConsoPage;
import com.welvelia.android.sbtconso.view.screen.HelpPage;
import com.welvelia.android.sbtconso.view.screen.SettingsPage;

import java.util.List;
import timber.log.Timber;

/**
 * Activity principale de l'application<br/>
 * Completion de {@link BaseAppManagerActivity}
 *
 */
public class BusinessConsoActivity extends BaseAppManagerActivity implements ResultListener, DrawerMenu.SelectionListener,
        ActivityHost {

    /**
     * Classe codant le CrashHandler.
     */
    public class CrashHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Constructeur par defaut;
         */
        CrashHandler () {
            super();
            // Captured before onCreate installs this handler as the default, so the crash dialog's
            // close button can restore the previous one.
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        /**
         * Methode de reduction de la taille de la stack trace.
         * 
         * @param aThrowable exception a analyser
         * @return la trace de pile modifiee
         */
        private String shortenStackTrace (Throwable aThrowable) {
            // Shortens the trace for the error log, falling back to toString if the rewrite
            // throws.
            String result = Log.getStackTraceString(aThrowable);
            try {
                // The patterns are regular expressions, so each dot matches any character. The
                // full exception names must come before "Exception" -> "E"; otherwise
                // NullPointerException would already read NullPointerE and never become NPE.
                result =
                        result.replaceAll("com.welvelia.android", "S").replaceAll("template", "M").replaceAll("android.view", "V")
                                .replaceAll("android.widget", "W").replaceAll("android.database.sqlite", "D")
                                .replaceAll("android.app.ActivityThread", "T").replaceAll("java.lang.reflect.Method", "R")
                                .replaceAll("com.android.internal.os.ZygoteInit", "Z").replaceAll("android.os", "O")
                                .replaceAll("java.lang.NullPointerException", "NPE")
                                .replaceAll("java.lang.IndexOutOfBoundsException", "IOOBE")
                                .replaceAll("java.lang.OutOfMemoryError", "OOME").replaceAll("Exception", "E")
                                .replaceAll("caused by", "C");
                // Capped for the error log: a 2000-character trace keeps only its first 300
                // characters.
                if (result.length() > 300) {
                    result = result.substring(0, 300);
                }
            }
            catch (Exception ignore) {
                // Do nothing we keep the original
                result = aThrowable.toString();
            }
            return result;
        }

        @Override
        public void uncaughtException (final Thread aThread, Throwable aThrowable) {
            // Logs the shortened trace, then shows the blocking dialog. The previous handler is
            // not called; the process ends only through the dialog's close button.
            String errorDesc = shortenStackTrace(aThrowable);
            AppMgrLog.logError(getSfrApplication(), "uncaught_exception", errorDesc);
            showCrashDialog(aThrowable);

        }

    }

    /**
     * Tag for logger
     */
    protected static final String TAG = BusinessConsoActivity.class.getSimpleName();

    /**
     * Verifie si l'on est le premier niveau des views ou non.
     * 
     * @param currentViewId
     * @return
     */
    public static boolean isFirstLevelView (final String currentViewId) {

       Timber.tag(TAG).d("isFirstLevelView(" + currentViewId + ")"); //$NON-NLS-0$
        boolean result = false;
        // The three first-level screens. The id must not be null.
        if (currentViewId.equals("/conso")
                || currentViewId.equals("/settings")
                || currentViewId.equals("/aide")) {
            result = true;
        }
       Timber.tag(TAG).d("isFirstLevelView(" + currentViewId + ")->" + result); //$NON-NLS-0$
        return result;
    }

    /**
     * Controleur des donnees de conso
     */
    private ConfigJsonRepository consoDataController;

    private FlagSyncRepository settingsDataController;

    private String screenTitle;

    /**
     * Configuration des parametres
     */
    private ForfaitSettings configurationManager;

    /**
     * Modele de preferences
     */
    private Option preferences;

    /**
     * Controleur de session
     */
    private FlagRepository sessionManager;

    private AppManagerSettings appManager2;

    private BusinessConsoApplication application;

    /**
     * Buffer de navigation.
     */
    private ViewAnimator contentAnimator;

    /**
     * Gestionnaire d'exceptions par defaut, restaure avant l'arret du processus
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Field initEventDisplayer
     */
    private AppMgrNavigator initEventDisplayer;

    /**
     * Field screenWakeLock
     */
    private PowerManager.WakeLock screenWakeLock;

    /**
     * Navigation
     */
    DrawerMenu navigationBar = null;

    /**
     * Registre des controllers
     */
    ViewRegistry controllerRegistry = new ViewRegistry();

    /**
     * La page courante
     */
    protected String currentScreen = null;

    /**
     * Gestionnaire d'erreurs client
     */
    private ErrorDialog dialogHandler = null;

    /**
     * Libere l'afficheur d'initialisation.
     */
    private void hideInitDisplayer () {
        // Releasing the screen lock goes with releasing the displayer. The field is cleared even
        // when already null, so repeated calls do nothing.
        if (initEventDisplayer != null) {
            setScreenLock(false);
            initEventDisplayer.release();
        }
        initEventDisplayer = null;
    }

    /**
     * Method initApplication.
     */
    private void initApplication () {
        // The cast requires the application class to be BusinessConsoApplication. Navigation
        // history is cleared on every onCreate.
        application = (BusinessConsoApplication) getApplication();
        application.clearHistory();
    }

    /**
     * Method initControllers.
     */
    private void initControllers () {
        // Page controllers are registered before any openUrl call in launchNextScreen.
        controllerRegistry.register(new ConsoPage(this, null), new AuthenticationPage(this, null),
                new SettingsPage(this, null), new HelpPage(this, null));
    }

    /**
     * Method initNavigation.
     */
    private void initNavigation () {
        navigationBar = new DrawerMenu(BusinessConsoActivity.this, this);
    }

    /**
     * desaloue les views
     */
    private void releaseAllowedViews () {

       Timber.tag(TAG).d("releaseAllowedViews()"); //$NON-NLS-0$

        if (controllerRegistry != null) {

            // Every controller whose type is not one of the three first-level pages gets onLoad
            // with its own id; the first-level pages are left as they are.
            for (String id : controllerRegistry.keySet()) {
                PageController controller = controllerRegistry.findView(id);
                if ((controller instanceof ConsoPage == false) && (controller instanceof SettingsPage == false)
                        && (controller instanceof HelpPage == false)) {
                    controller.onLoad(id);
                }
            }
        }
    }

    /**
     * Cree le listener d'ouverture du store.
     * 
     * @return
     */
    private View.OnClickListener createMarketClickListener () {
        return new View.OnClickListener() {

            @Override
            public void onClick (View v) {
               Timber.tag(TAG).d("onClick() launch android market"); //$NON-NLS-0$
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);                
                // Opens the store search for the companion package. NEW_TASK is required because
                // the start goes through the application context; this activity then finishes.
                marketIntent.setData(Uri.parse("market://search?q=pname:com.welvelia.android.moncompte"));
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(marketIntent);
                finish();
            }
        };
    }

    private View.OnClickListener createGpClickListener () {
        return new View.OnClickListener() {

            @Override
            public void onClick (View v) {
               Timber.tag(TAG).d("onClick() launch GP application"); //$NON-NLS-0$
                // Only offered when the package scan in resetAndLaunchGp found the companion
                // package.
                Intent intent = new Intent(getPackageManager().getLaunchIntentForPackage("com.welvelia.android.moncompte"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                finish();
            }
        };
    }

    /**
     * Permet de lancer une boite d'alert avec l'exception en question.
     * 
     * @param throwable
     */
    private void showCrashDialog (final Throwable throwable) {
        // Builds the dialog on a fresh thread with its own Looper, because the failing thread may
        // be the UI thread whose loop no longer runs.
        final BusinessConsoActivity activity = this;
        Thread t = new Thread() {
            @Override
            public void run () {
                Looper.prepare(); // For Preparing Message Pool for the child
                                  // Thread
               Timber.tag(TAG).e(throwable);
                // Construction de l'alert a afficher

                final MessageDialog alertDialog = new MessageDialog(activity);

                alertDialog.setMessageRes(R.drawable.ic_popup_alert);
                // Not cancelable: the close button is the only way out, and it ends the process.
                alertDialog.setCancelable(false);
                alertDialog.setTitle(R.string.error_title);
                alertDialog.setMessageText(getString(R.string.unrecoverable_error_nostat));
                alertDialog.setNegativeButton(R.string.close, view -> {
                    // Relache le crash handler avant de demander explicitement un kill.
                    Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    // Stops the VM if killProcess returns.
                    System.exit(10);
                });

                alertDialog.show();
                // Keeps the thread serving the dialog until the process is killed.
                Looper.loop(); // Loop in the message queue
            }
        };
        t.start();
    }

    /**
     * Clear sessions preferences
     */
    public void clearPreferences () {
        // The next launchNextScreen reloads preferences from sessionManager.
        preferences = null;
    }

    /**
     * Retourne le titre a afficher
     */
    public String getScreenTitle () {
        return screenTitle;
    }

    /**
     * Retourne le gestionnaire de la configuration
     */
    public ForfaitSettings getConfigurationManager () {
        // Loaded lazily on first use; onConfigurationLoaded can replace it later.
        if (configurationManager == null) {
            configurationManager = new ConfigRepository(application).loadConfiguration();
        }
        return configurationManager;
    }

    /**
     * Remise a zero de la session et redirection vers la page de connexion<br/>
     * application.restartApp()<br/>
     */
    public void resetAllData () {
       Timber.tag(TAG).d("resetAllData() called"); //$NON-NLS-0$
        application.restartApp();
    }

    /**
     * Remise a zero de la session et suppression de l'application GP + redirection vers la page de connexion<br/>
     */
    public void resetAndLaunchGp () { 
       Timber.tag(TAG).d("resetAndLaunchOrInstallGPApplication() called"); //$NON-NLS-0$

       Timber.tag(TAG).d("Start search GP package in PackageManager "); //$NON-NLS-0$

        // Scans all installed packages for the companion package; the first match ends the scan.
        List<PackageInfo> packInfo = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        boolean gpOnPhone = false;
        for (PackageInfo pi : packInfo) {
            if (pi.packageName.equals("com.welvelia.android.moncompte")) {
               Timber.tag(TAG).i("gp installed ");
                gpOnPhone = true;
                break;
            }
        }

       Timber.tag(TAG).d("GP package %s", gpOnPhone);

        // The database and the preferences are cleared before the dialog appears, so whichever
        // button is pressed, no session remains.
        application.resetDatabase();
        preferences = null;

        // Copied into a final local so that the UI lambda can capture it.
        final boolean gpInstalledFinal = gpOnPhone; // Changement de nom pour LAMBDA

        // Setup dialog box handler
        runOnUiThread(() -> {
                // The dialog is built on the UI thread, so this method can be called from any
                // thread.
                final MessageDialog alertDialog = new MessageDialog(BusinessConsoActivity.this);
                alertDialog.setCancelable(false);
                alertDialog.setMessageRes(R.drawable.ic_popup_alert);
                alertDialog.setTitle(R.string.event_init_default_title);
                if (gpInstalledFinal) {
                    alertDialog.setMessageResource(R.string.init_session_gp_installed);
                    alertDialog.setNegativeButton(R.string.launch_btn, createGpClickListener());
                }
                else {
                    alertDialog.setMessageResource(R.string.init_session_gp_not_installed);
                    alertDialog.setNegativeButton(R.string.download_btn, createMarketClickListener());
                }
                alertDialog.setPositiveButton(R.string.cancel_btn, view -> {
                    alertDialog.dismiss();
                    // Avoids reopening the authentication page when it is already shown.
                    if (!currentScreen.equals("/cas_authentication")) {
                        application.openUrl("/cas_authentication");
                    }
                });
                alertDialog.show();
            });

    }

    /**
     * Get the current activity
     */
    @Override
    public Activity getActivity () {
        return this;
    }

    /**
     */
    @Override
    public void onSelected (int layoutAsId) {
        switch (layoutAsId) {
            case R.id.layout_button1:
                // Reinitialisation de l'historique
                application.clearHistory();
                application.openUrl("/conso");
                AppMgrLog.logInfo(getSfrApplication(), "conso", null);
                break;
            case R.id.layout_button2:
                application.openUrl("/settings");

                AppMgrLog.logInfo(getSfrApplication(), "options", null);

                break;
            case R.id.layout_button3:
                AppMgrLog.logInfo(getSfrApplication(), "info", null);
                application.openUrl("/aide");
                break;
            default:
                break;
        }

    }

    @Override
    public void showError (int errorId, String errorCode, String errorMsg) {
        // dialogHandler exists only once launchNextScreen has run; calls before that have no
        // handler.
        dialogHandler.showError(errorId, errorCode, errorMsg);
    }

    /**
     * Method onEvent.
     * 
     * @param event
     */
    @Override
    public void onEvent (Summary event) {
    }

    /**
     * Method onConfigurationModifications.
     * 
     * Callback PREFERENCES
     * 
     * @param settings
     */
    @Override
    public void onConfigurationLoaded (ForfaitSettings settings) {
       Timber.tag(TAG).d("onConfigurationModifications()"); //$NON-NLS-0$
        configurationManager = settings;

    }

    /**
     * Method onPreferencesModifications.
     * 
     * Mise a jour de la valeur sessionEnabled + Tracing composants de Preference
     * 
     * @param opts
     */
    @Override
    public void onFlagChanged (Option opts) {
        // A null value is ignored, so the previous options stay in place.
        if (opts != null) {
           Timber.tag(TAG).i("onPreferencesModifications %s", opts.toString()); //$NON-NLS-0$
            preferences = opts;
        }
    }

    /**
     * Method setScreen.
     * 
     * @param viewId
     * @param viewParams
     */
    public void setScreen (final String viewId, final Bundle viewParams) {
       Timber.tag(TAG).i("Loading view " + currentScreen + "->" + viewId);
        // if the current screen is the one what will be displayed, do not change it ...
        if (viewId.equals(currentScreen)) {
           // Same id as the current screen: the controller only rebuilds its content with the new
           // parameters. The navigation bar and history are left untouched.
           Timber.tag(TAG).w("setScreen: check your threads, already %s", currentScreen); //$NON-NLS-0$

            PageController view = controllerRegistry.findView(viewId);

            // Will just refresh
            view.createView(currentScreen, viewParams);

            return;
        }
        else {
            // store the current view => if this view is a first level view, you should to destroy this
            String previousViewId = currentScreen;

            // reset the current screen
            PageController view = controllerRegistry.findView(viewId);

            // Unknown id: the current screen is cleared and the application goes back one step.
            if (view == null) {
               Timber.tag(TAG).w("loading of the screen " + viewId + "has failed - no controller");
                currentScreen = null;
                application.goBack();
                return;
            }
            else {
                // navigation visibility
                if (!viewId.equals("/cas_authentication")
                        && !viewId.equals("/settings/modifyPwd")
                        && !viewId.equals("/settings/forgotPwd")) {
                    // All screens except the authentication and password pages show the three
                    // buttons. Only the first-level ids change the selected button; sub-pages keep
                    // the previous selection.
                    navigationBar.setViewsVisibility(View.VISIBLE, new int[] { R.id.layout_button1, R.id.layout_button2,
                            R.id.layout_button3 });
                    switch (viewId) {
                        case "/conso":
                            navigationBar.setSelectedButton(R.id.layout_button1);
                            break;
                        case "/aide":
                            navigationBar.setSelectedButton(R.id.layout_button3);
                            break;
                        case "/settings":
                            navigationBar.setSelectedButton(R.id.layout_button2);
                            break;
                        default:
                            break;
                    }
                }
                else {
                    // Entering an authentication or password page from another screen clears
                    // history and resumes every controller. On the very first screen,
                    // previousViewId is null and this is skipped.
                    if (previousViewId != null) {
                        // reinit all views
                       Timber.tag(TAG).i("loading of the screen " + viewId + "release history and clean screen");
                        application.clearHistory();
                        controllerRegistry.resumeAll();
                    }
                    // The authentication page does not have a navigation bar
                    navigationBar.setViewsVisibility(View.GONE, new int[] { R.id.layout_button1, R.id.layout_button2,
                            R.id.layout_button3 });
                }
                // Create view
                View createdView = view.createView(viewId, viewParams);
                // When no view is returned, currentScreen keeps the previous id.
                if (createdView == null) {
                   Timber.tag(TAG).w("loading of the screen " + viewId + " has return no view");
                    return;
                }
                else {
                    currentScreen = viewId;
                }

                // display current the screen in animator
                int childCount = contentAnimator.getChildCount();
                ((AppMgrViewAnimator) contentAnimator).setModeAnim(1);
                // The new view is added at index childCount, shown, then every older child is
                // removed. Example: with 2 children, it goes to index 2, is shown, and indices 0–1
                // are removed, leaving 1.
                if (createdView.getParent() == null) {
                    contentAnimator.addView(createdView);
                    contentAnimator.setDisplayedChild(childCount);
                    contentAnimator.removeViews(0, childCount);
                }

                // handle the previous top view destruction
                if (previousViewId != null) {

                    // Moving to a first-level screen runs releaseAllowedViews. Leaving a
                    // first-level screen for another screen calls onDestroy on it. Between other
                    // screens, the previous controller gets onLoad with its id.
                    PageController lastPrevController = controllerRegistry.findView(previousViewId);
                    if (BusinessConsoActivity.isFirstLevelView(viewId)) {
                        // release ALL first level views
                        releaseAllowedViews();

                    }
                    else if (BusinessConsoActivity.isFirstLevelView(previousViewId)) {
                        if (lastPrevController != null) {
                            lastPrevController.onDestroy();
                        }
                    }
                    else {
                        if (lastPrevController != null) {
                            lastPrevController.onLoad(previousViewId);
                        }
                    }
                }

            }
        }
    }

    public void handleError (Throwable e) {

        // Out-of-memory errors are logged under their own key; both paths end in the crash dialog.
        if (e instanceof OutOfMemoryError) {
            AppMgrLog.logError(getSfrApplication(), "out_of_memory", e.toString());
        }
        else {
            AppMgrLog.logError(getSfrApplication(), "internal_error", e.toString());
        }
        showCrashDialog(e);

    }

    /**
     * Active ou desactive le verrou d'ecran.
     * 
     * @param isLock
     * 
     * @see android.os.PowerManager
     */
    public void setScreenLock (boolean isLock) {
       Timber.tag(TAG).d("setScreenLock (" + isLock + ")"); //$NON-NLS-0$	

        try {
            if (screenWakeLock == null) {
                PowerManager powMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powMgr != null) {
                    // A bright screen, kept on a little after the release.
                    screenWakeLock = powMgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
                }
            }

            if (isLock) {
                // The lock is acquired with a 600000 ms (10-minute) timeout, after which it is
                // released even without a matching call. A lock already held is kept.
                if (!screenWakeLock.isHeld()) {
                    screenWakeLock.acquire(600000);
                }
            }
            else {
                // Releasing also drops the instance, so the next lock request creates a new one.
                if (screenWakeLock.isHeld()) {
                    screenWakeLock.release();
                }
                screenWakeLock = null;
            }
        }
        catch (SecurityException e) {
           // Without the wake-lock permission, the failure is only logged and the screen is not
           // kept on.
           Timber.tag(TAG).e(e, "setScreenLock need lock permission into manifest on=%s", isLock);
        }
    }

    /**
     * Methode setTitleBarProgress.
     * 
     * @param start
     * 
     */
    public void setTitleBarProgress (final boolean start) {
       Timber.tag(TAG).d("setTitleBarProgress(" + start + ")"); //$NON-NLS-0$
        // Posted to the UI thread so that worker threads can call this.
        runOnUiThread(() -> {

                if (start) {
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                }

            });
    }

    /**
     * Retourne la configuration de l'app manager.
     * 
     * @return la configuration
     */
    @Override
    public AppManagerSettings getConfig () {
        // Created lazily on first use.
        if (appManager2 == null) {
            appManager2 = new AppManagerInitModule(this, application);
        }
        return appManager2;
    }

    /**
     * Method setScreenTitle.
     * 
     * @param title
     */
    public void setScreenTitle (String title) {
        screenTitle = title;
    }

    /**
     * Initialisation de l'activite et lancement du premier ecran.
     */
    @Override
    protected void launchNextScreen () {
       // The order matters here. The error dialog exists before anything can call showError, the
       // controllers are registered before the first openUrl, and the navigation bar is bound
       // before setScreen uses it.
       Timber.tag(TAG).d("initActivity...");
        // Initializing the clientErrorHandler attribute
        dialogHandler = new ErrorDialog(this);

        // Init Controllers and display
        initControllers();           
        // Removing splash screen
        removeSplashScreen();

        // force background to white, we absolutly need it in the activity
        // theme
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // Reference Title bar
        setTitle(R.string.app_name_majuscule);

        // start setup navigation bar
        navigationBar.bindView(findViewById(R.id.root), true);            
        navigationBar.registerButtons(new int[] { R.id.layout_button1, R.id.layout_button2, R.id.layout_button3 });

        // Show navigation bar
        findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.drawerMenu).setVisibility(View.VISIBLE);
        // end setup navigation bar

        // Start synchronizing thread
        application.getTaskRunner().start();

        // if the details page are open and connected go to details
        // the application was killed and the user have refocused the
        // application
        if (preferences == null) {
            // Reloaded when cleared by clearPreferences or resetAndLaunchGp.
            preferences = sessionManager.getFlag();
        }
        // Conso opens only for enabled options with a non-null code; otherwise, including when no
        // options are stored, the authentication page opens.
        if (preferences != null && preferences.isEnabled() && preferences.getCode() != null) {
           Timber.tag(TAG).d("Launch Conso Screen");
            application.openUrlWithExtras("/conso", null);
            AppMgrLog.logInfo(getSfrApplication(), "conso", null);
        }
        else {
            // else go to login screen
           Timber.tag(TAG).d("Launch login Screen");
            application.openUrl("/cas_authentication");
            AppMgrLog.logInfo(getSfrApplication(), "sso_authentication", null);
        }

        // Post startup operation to plan in 500 ms time after,
        if (initEventDisplayer != null) {
            // The init displayer is hidden 500 ms later, which also releases the screen lock.
            handler.postDelayed(() -> {
                    hideInitDisplayer();
                }, 500L);
        }
    }

    /**
     * ({@inheritDoc})
     */
    @Override
    protected Dialog createBlockingDialog () {
        return new BlockingDialog(this);
    }

    /**
     * ({@inheritDoc})
     */
    @Override
    public AppManagerDialog createAlertDialog () {
        return new MessageDialog(this);
    }

    /**
     * Method onConfigurationChanged.
     * 
     * @param newConfig
     * @see android.app.Activity#onConfigurationChanged(Configuration)
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
       Timber.tag(TAG).d("onConfigurationChanged..."); //$NON-NLS-0$

        // True when the display is portrait; passed to the controller unchanged.
        boolean switchOrientation = DisplayUtils.isPortrait(this);

        PageController view = controllerRegistry.findView(currentScreen);
        if (view != null) {
            view.onConfigurationChanged(newConfig, switchOrientation);
        }

    }

    /**({@inheritDoc})
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
       // The order matters here. The crash handler comes first, the title feature is requested
       // before setContentView as Android requires, and the application is set before
       // FlagRepository receives it. super.onCreate runs last, once the views and sessionManager
       // exist. Any exception or out-of-memory error ends in the crash dialog and is not rethrown.
       Timber.tag(TAG).d("onCreate...");
        try {

            // Initializing the defaultExceptionHandler attribute
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

            // remove the title bar, we will use a custom title bar
            // The title bar is in fact a simple layout in the view (title_layout.xml)
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Setting the application attribute (from context) and clearing the history
            initApplication();

            // setup page content content
            setContentView(R.layout.main);
            contentAnimator = (ViewAnimator) findViewById(R.id.main);

            // initialize the navigation bar attribute
            initNavigation();

            // Loading preferences
            sessionManager = new FlagRepository(application);
            sessionManager.addListener(this);

            // Start core code
            super.onCreate(savedInstanceState);

        }
        catch (Exception e) {
            Timber.tag(TAG).e(e);
            handleError(e);
            return;
        }
        catch (OutOfMemoryError error) {
            Timber.tag(TAG).e(error);
            handleError(error);

            return;
        }
    }

    /**({@inheritDoc})
     */
    @Override
    protected void onDestroy () {
       Timber.tag(TAG).d("onDestroy...");   //$NON-NLS-0$
    
        // The screen lock and init displayer are released, and controllers resumed, before the
        // base class is destroyed.
        setScreenLock(false);
        // if the init displayer is in the container childs, just remove it
        hideInitDisplayer();

        controllerRegistry.resumeAll();

        super.onDestroy();
    }

    /**
     * Method onKeyDown.
     * 
     * @param keyCode
     * @param event
     * @return boolean
     * @see android.app.Activity#onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Back during initialisation goes to the init displayer. After initialisation, each screen
        // has a fixed back target, with history as the fallback and the base class after that.
        boolean handled;
        // If we are in initialisation
        if (keyCode == KeyEvent.KEYCODE_BACK && initEventDisplayer != null) {
           Timber.tag(TAG).d("BACK during initialisation"); //$NON-NLS-0$
            initEventDisplayer.goBack();
            handled = true;
        }
        else {
            if (isInitialized()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if ("/conso".equals(currentScreen)) {
                           Timber.tag(TAG).d("Quit application.."); //$NON-NLS-0$
                            finish();
                            return true;
                        }
                        if ("/cas_authentication".equals(currentScreen)
                                || "/settings/forgotPwd".equals(currentScreen)
                                || "/settings/modifyPwd".equals(currentScreen)) {
                           Timber.tag(TAG).d("Handle back event in controller"); //$NON-NLS-0$
                            // The cast requires these three ids to be served by
                            // AuthenticationPage. A true result means the page consumed the back
                            // press.
                            if (((AuthenticationPage) controllerRegistry.findView(currentScreen)).canNavigateBack()) {
                                return true;
                            }
                            if ("/settings/modifyPwd".equals(currentScreen)) {
                                // force return to settings main page
                                application.openUrl("/settings");
                                AppMgrLog.logInfo(getSfrApplication(), "info", null);
                                return true;
                            }
                        }
                        if ("/settings".equals(currentScreen)) {
                            AppMgrLog.logInfo(getSfrApplication(), "options", null);
                            // force return to conso main page
                            application.openUrl("/conso");
                            return true;
                        }
                        if ("/aide".equals(currentScreen)) {
                            // force return to settings main page
                            application.openUrl("/settings");
                            AppMgrLog.logInfo(getSfrApplication(), "info", null);
                            return true;
                        }

                        // Default back case: if a previous page is set, the application show it
                        if (application.goBack()) {
                            return true;
                        }
                       Timber.tag(TAG).d("Back have not succeeded..."); //$NON-NLS-0$
                        break;
                    // The menu key is consumed once initialised.
                    case KeyEvent.KEYCODE_MENU:
                        return true;
                    default:
                        break;
                }
            }
            else {
               Timber.tag(TAG).w("Activity did not started. Call super .keyDown");
            }
            // Allow app manager to intercept the key
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * ({@inheritDoc})
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent (Intent intent) {    	     
       Timber.tag(TAG).i("onNewIntent");
       // l'intent est ignore tant que l'activite demarre
        if (isInitialized()) {
            Bundle extras = intent.getExtras();
            Uri uri = intent.getData();
            // extra bundle and uri
            if (uri != null) {
                setScreen(uri.getPath(), extras);
            }
        }
        else {
           Timber.tag(TAG).w("onNewIntent ignored => activity is starting");
        }
    }

    /**
     * Method onPause.
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause () {
       Timber.tag(TAG).d("onPause...");   //$NON-NLS-0$
        super.onPause();
        PageController view = controllerRegistry.findView(currentScreen);
        if (view != null) {
            view.onDestroy();
        }
    }

    /**
     * Method onResume.
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume () {
        super.onResume();
        PageController view = controllerRegistry.findView(currentScreen);
        if (view != null) {
            view.onPause();
        }
    }

    /**
     * Initialization op done after showing the splash
     * 
     * @return AppMgrNavigator
     */
    public AppMgrNavigator showInitAppEventDisplayer () {
       Timber.tag(TAG).d("showInitAppEventDisplayer()"); //$NON-NLS-0$
        // Splash removed and the screen kept on until hideInitDisplayer runs. While the returned
        // displayer is set, back presses go to it.
        removeSplashScreen();
        // lock the screen for time out ...
        setScreenLock(true);

        // initialise the event notifier location
        initEventDisplayer =
                new AppMgrNavigator(this, contentAnimator, findViewById(R.id.title_layout),
                        (TextView) findViewById(R.id.title_text));
        return initEventDisplayer;
    }

    /*
     * Title management
     */
    @Override
    public void setTitle (int titleId) {
        // The title goes into the custom title_text view, because onCreate removed the window
        // title.
        TextView titleBar = (TextView) findViewById(R.id.title_text);
        titleBar.setText(titleId);
        titleBar.setVisibility(View.VISIBLE);
    }

    /**{@inheritDoc}
     * @see android.app.Activity#setTitle(java.lang.CharSequence)
     */
    @Override
    public void setTitle (CharSequence title) {
        TextView titleBar = (TextView) findViewById(R.id.title_text);
        titleBar.setText(title);
        titleBar.setVisibility(View.VISIBLE);
    }

    /**
     * Affiche le splash puis signale sa fin.
     */
    public void showSplashScreen() {
        // Inflates the splash into splash_container. After 1500 ms it marks the splash as shown
        // and raises SPLASH_END. Failures are only logged.
        Timber.tag(TAG).d("showSplashScreen()");
        runOnUiThread(() -> {
                try {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    FrameLayout layout = (FrameLayout) findViewById(R.id.splash_container);
                    if (inflater != null) {
                        inflater.inflate(R.layout.sbt_conso_splash, layout, true);
                    }

                   handler.postDelayed(() -> {             

                        Timber.tag(TAG).d("splash onAnimationEnd()"); //$NON-NLS-0$
                        // mark persistent splash was performed
                        BusinessConsoActivity.this.getState().setSplashShown(true);
                        // show normal layout
                        BusinessConsoActivity.this.handleEvent(Stage.SPLASH_END);
                    }, 1500L);
                }
                catch (Exception e) {
                   Timber.tag(TAG).e(e);
                }

            });
    }

    /**
     * Remove a splash screen, normally first do the end processing.
     */
    public void removeSplashScreen () {
       Timber.tag(TAG).d("removeSplashScreen()"); //$NON-NLS-0$
        // Once the container is removed, this lookup returns null and later calls do nothing.
        final ViewGroup splashView = (ViewGroup) findViewById(R.id.splash_container);
        if (splashView != null) {
            // The layer type is set before the removal is posted to the UI thread.
            ViewLayerFacade.setLayerType(splashView, View.LAYER_TYPE_SOFTWARE, null);
            runOnUiThread(() -> {

                // most safe way to remove the splash
                    ViewGroup parent = (ViewGroup) splashView.getParent();
                    if (parent != null) {
                        parent.removeView(splashView);
                    }
                });
        }
        Timber.tag(TAG).d("removeSplashScreen() end"); //$NON-NLS-0$
    }
    
    /** Methode cleanDbBeforeDisconnection.
     */
    public void cleanDbBeforeDisconnection () {
        // clean Db and force synch
       Timber.tag(TAG).d("cleanDbBeforeDisconnection()");
       
        // session
        sessionManager.commitFlag();
               
        // data
        consoDataController.syncAll();
        // The session flag is committed before the data sync. Both controllers are used through
        // their fields, so their getters must have been called first.
        settingsDataController.syncAll();

    }

    /**
     * Get the session manager
     */
    public FlagRepository getSessionManager () {
        return sessionManager;
    }

    /**
     * Get the data manager or create it if null
     *
     * @return the data manager
     */
    public ConfigJsonRepository getConsoDataController () {
        // Created lazily on first use.
        if (consoDataController == null) {
            Timber.tag(TAG).d("mConsoDataController is null - Create ONE");
            consoDataController = new ConfigJsonRepository(application);
        }
        return consoDataController;
    }

    /**
     * Get the preferences manager or create it if null
     *
     * @return the settings controller
     */
    public FlagSyncRepository getSettingsDataController () {
        // Created lazily on first use.
        if (settingsDataController == null) {
            settingsDataController = new FlagSyncRepository(application);
        }
        return settingsDataController;
    }

    public Option getPreferences(){
        return preferences;
    }
}
