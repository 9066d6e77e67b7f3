/*
 * Responds to the application manager's startup-check callbacks. Depending on the case, it shows a
 * step in the first-launch wizard, shows a non-cancellable alert dialog, or posts a continue event
 * so the waiting check module resumes. onAppManagerStart must run first: it records whether this
 * is a first launch and, in wizard mode, obtains the navigator that every wizard branch later
 * dereferences. Configuration from the server goes into a ConfigRepository: it is inserted on a
 * first launch and inserted or updated afterwards. Dialog buttons and wizard links answer by
 * posting a module-specific event code or by finishing the activity.
 */
package com.welvelia.android.sbtconso.appmgr;

import android.view.View;
import android.widget.Toast;

import timber.log.Timber;

import com.welvelia.android.settings.AppSettings;
import com.welvelia.android.app.model.AppEntry;
import com.welvelia.android.app.module.AppManagerSettings;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.appmanager2.ApnModule;
import com.welvelia.android.appmanager2.CompatibilityModule;
import com.welvelia.android.appmanager2.MobileDataModule;
import com.welvelia.android.appmanager2.NetworkBearerModule;
import com.welvelia.android.appmanager2.PlaneModeModule;
import com.welvelia.android.appmanager2.ProbeModule;
import com.welvelia.android.appmanager2.RoamingModule;
import com.welvelia.android.appmanager2.SimCheckModule;
import com.welvelia.android.appmanager2.TimeModule;
import com.welvelia.android.appmanager2.WifiConnectionModule;
import com.welvelia.android.appmanager2.WifiServiceModule;
import com.welvelia.android.appmanager.AppManagerDialog;
import com.welvelia.android.appmanager.AppManagerListenerAdapter;
import com.welvelia.android.sbtconso.BusinessConsoActivity;
import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.R;
import com.welvelia.android.sbtconso.dataaccess.ConfigRepository;
import com.welvelia.android.sbtconso.enabler.theme.CustomToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Handle app manager dialogs and events
 */
public class AppMgrDialogHandler extends AppManagerListenerAdapter {

    /**
     * Tag for every Timber call in this class, taken from the simple class name.
     */
    protected final static String	logTag2	= AppMgrDialogHandler.class.getSimpleName();

    /**
     * The same activity given to the superclass, kept here with its concrete type for its config,
     * wizard, splash and title bar methods; the inherited activity field is used for dialogs,
     * resources and the task manager.
     */
    private BusinessConsoActivity consoActivity;
    /**
     * Non-null only after onAppManagerStart sees a first launch in wizard mode; the handlers that
     * dereference it are the ones guarded by that same first-launch wizard condition.
     */
    private AppMgrNavigator wizardController = null;
    /**
     * Copied from the argument of onAppManagerStart; it stays false until then, so any handler
     * reached earlier takes its non-wizard branch.
     */
    private boolean firstLaunch = false;

    AppMgrDialogHandler(BusinessConsoActivity activity) {
        // The superclass receives the activity, which is where the inherited activity field used
        // below comes from.
        super(activity);
        this.consoActivity=activity;
    }

    /**
     * Reads the wizard mode from the activity's config on every call instead of caching it, so
     * each handler sees the current setting.
     */
    private boolean isWizardLaunch() {
        return consoActivity.getConfig().getWizardMode() == AppManagerSettings.WizardMode.WITH_WIZARD;
    }

    /**
     * Finishes the activity, then releases the navigator. Every caller passes this listener from a
     * branch gated on isWizardLaunch(), the same condition under which onAppManagerStart sets
     * wizardController.
     */
    private View.OnClickListener createQuitListener() {
        return v -> {
            activity.finish();
            wizardController.release();
        };
    }

    @Override
    public void onSimChanged() {
        // The superclass handles the change first; then the application is asked to reset its
        // database, so data kept for the previous SIM is not mixed with the new one.
        super.onSimChanged();
        Timber.tag(logTag2).d("onSimChanged()");
        ((BusinessConsoApplication) consoActivity.getSfrApplication()).resetDatabase();
    }

    @Override
    public void onProgress(final int progress, final Module.ModuleId module, final String message) {
        // progress is logged as a percentage together with the reporting module and its message.
        Timber.tag(logTag2).d("****** onAppMgrProgress(" + progress + "%, " + module.name() + ", " + message + ")");
        // Progress only moves the wizard; outside a first wizard launch the navigator is null and
        // the call is just logged.
        if (wizardController != null) {
            switch (module) {
                // The initial and final check steps are advanced with an empty message, so the
                // module's text is not shown for them; every other module's message is passed to
                // the wizard as-is.
                case APP_MANAGER_INITIAL_CHECK_MODULE:
                case APP_MANAGER_FINAL_CHECK_MODULE:
                    wizardController.getWizard().goToStep(module, progress, "");
                    break;
                default:
                    wizardController.getWizard().goToStep(module, progress, message);
            }
        }
    }

    @Override
    public void onSettings(AppSettings config) {
        super.onSettings(config);
        Timber.tag(logTag2).d("****** onInitAppReceivedConfigurationDataFromServer()");
        // Each received key and value is logged before any parsing.
        final AppSettings.SettingsMap configuration = config.getSettings();
        for (String key : configuration.keySet()) {
            String value = configuration.get(key);
            Timber.tag(logTag2).d("New Configuration found : " + key + " / " + value);
        }
        // A new repository is built on each call, and the activity is registered as its listener
        // so it is notified of what the repository does with the configuration.
        final ConfigRepository repository = new ConfigRepository(((BusinessConsoApplication) consoActivity.getSfrApplication()));
        repository.addListener(consoActivity);
        // Parse configuration items received from server and check all mandatory fields
        String encoursHors = configuration.get("encoursHors")!=null?configuration.get("encoursHors"):"";
        String objData=configuration.get("objData")!=null?configuration.get("objData"):"";
        String objVoice=configuration.get("objVoice")!=null?configuration.get("objVoice"):"";
        String cardDataTitle=configuration.get("cardDataTitle")!=null?configuration.get("cardDataTitle"):"";
        String cardVoiceTitle=configuration.get("cardVoiceTitle")!=null?configuration.get("cardVoiceTitle"):"";
        String cardHorsTitle=configuration.get("cardHorsTitle")!=null?configuration.get("cardHorsTitle"):"";
        String regexpIllim=configuration.get("regexpIllim")!=null?configuration.get("regexpIllim"):"";
        String cardOrder=configuration.get("cardOrder")!=null?configuration.get("cardOrder"):"";
        // On a first launch, infoConso and histoConso are mandatory. Without them, a panel with
        // only a quit link stops the wizard, or without the wizard a dialog with only a quit
        // button. On later launches, a missing key just skips the update and keeps the stored
        // configuration.
        if(firstLaunch){
            // Both infoConso and histoConso must be present before a first-launch insert is
            // attempted.
            if(configuration.get("histoConso")!=null
                    &&configuration.get("infoConso")!=null){
                // A first launch uses a plain insert; later launches use
                // insertOrUpdateConfiguration below.
                repository.insertConfiguration(configuration.get("infoConso"),
                        configuration.get("histoConso"),
                        configuration.get("objfr"),
                        configuration.get("objrm"),
                        configuration.get("profilPSW"),
                        encoursHors,
                        objData,objVoice,cardDataTitle,cardVoiceTitle,cardHorsTitle,cardOrder,regexpIllim);
            }else if(isWizardLaunch()){
                // In the wizard, the missing configuration ends the flow with a panel whose only
                // action is the quit link.
                final InitAppDialog panel = wizardController.createStepPanel();
                panel.setHeaderText(R.string.error_service_indisponible);
                panel.setLink2(R.string.init_btn_quit, createQuitListener());
                // Callbacks are disabled on this panel, as on every quit-only panel in this class,
                // leaving the quit link as its only action.
                panel.setCallbackEnabled(false);
                wizardController.showView(panel);
            }else{
                // runOnUiThread builds and shows the dialog on the main thread, as Android views
                // require.
                activity.runOnUiThread(() -> {
                    final AppManagerDialog dialog = activity.createAlertDialog();
                    dialog.setMessageRes(R.drawable.ic_popup_alert);
                    dialog.setTitle(R.string.app_name);
                    dialog.setMessageText(activity.getString(R.string.error_service_indisponible));
                    // Quit dismisses the dialog and finishes the activity. No event is posted
                    // back, so no module resumes.
                    dialog.setPositiveButton(R.string.init_btn_quit, v -> {
                        dialog.dismiss();
                        activity.finish();
                    });
                    // A non-cancellable dialog cannot be dismissed with Back, so its button is the
                    // only way out.
                    dialog.setCancelable(false);
                    dialog.show();
                });
            }
        }else{
            if(configuration.get("infoConso")!=null
                    &&configuration.get("histoConso")!=null){
                // On later launches the stored configuration is replaced only when both mandatory
                // keys arrived; otherwise this branch does nothing.
                repository.insertOrUpdateConfiguration(configuration.get("infoConso"),
                        configuration.get("histoConso"),
                        configuration.get("objfr"),
                        configuration.get("objrm"),
                        configuration.get("profilPSW"),
                        encoursHors,
                        objData,objVoice,cardDataTitle,cardVoiceTitle,cardHorsTitle,cardOrder,regexpIllim);
            }
        }
    }

    @Override
    public void onNpsChanged(AppManagerSettings.NpsType nps) {
        // Only logged; the NPS type is not used.
        Timber.tag(logTag2).i("onNetPromoterScore()");
    }

    @Override
    public void onModuleDone(Module module) {
        // Only logged, with the module's class name.
        Timber.tag(logTag2).d("onModuleCompleted(" + module.getClass().getSimpleName() + ")");
    }

    @Override
    public void onModuleEvent(Module module, ModuleEvent event, Object... args) {
        // Only logged; the event itself is not included in the message, only the module and its
        // arguments.
        Timber.tag(logTag2).d("onApplicationModuleEvent(" + module + ", " + Arrays.toString(args) + ")");
    }

    @Override
    public void onGreyListed(String message) {
        Timber.tag(logTag2).d("****** showInitAppDeviceInGreyListAtFirstLaunchDialog(" + message + ")");
        // A null message from the check is replaced by the app's own text, formatted with the
        // application name.
        String text = message;
        if (text == null) {
            // application specific
            text = activity.getResources().getString(R.string.device_unknown, getAppName());
        }

        // In the wizard the user chooses: continue posts the grey-listed positive event and quit
        // posts the negative one, so the compatibility module decides what quitting means instead
        // of the activity finishing here.
        if (firstLaunch && isWizardLaunch()) {
            final View.OnClickListener positiveListener = v -> activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_GREY_LISTED_POSITIVE, (Object[]) null);
            final View.OnClickListener negativeListener = v -> activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_GREY_LISTED_NEGATIVE, (Object[]) null);
            wizardController.getWizard().showErrorMessage(null, text, R.string.init_btn_continue, positiveListener, R.string.init_btn_quit, negativeListener);
        } else {
            // Outside a first wizard launch no question is asked: a warning is logged and the
            // positive answer is posted automatically, so startup continues.
            Timber.tag(logTag2).w("****** showInitAppDeviceInGreyListAtFirstLaunchDialog() => Should never occured if firstLaunch=%s", this.firstLaunch);
            activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_GREY_LISTED_POSITIVE, (Object[]) null);
        }
    }

    @Override
    public void onNewVersion(String storedVersion, String currentVersion) {
        super.onNewVersion(storedVersion, currentVersion);
        Timber.tag(logTag2).d("****** onNewVersion(" + storedVersion + ", " + currentVersion + ")");
    }

    @Override
    public void onAppManagerStart(boolean first) {
        Timber.tag(logTag2).d("****** onAppMgrStart(" + first + ")");
        // The application is told that the manager has started before any local state changes.
        consoActivity.getSfrApplication().onAppManagerStart();
        // Stored before the wizard check because every later handler reads this field.
        this.firstLaunch = first;

        if (this.firstLaunch && isWizardLaunch()) {
            Timber.tag(logTag2).d("launch wizard");
            // showInitAppEventDisplayer supplies the controller that all wizard panels and questions go
            // through.
            wizardController = consoActivity.showInitAppEventDisplayer();
            // The wizard is made visible right away so progress steps reported by onProgress have
            // somewhere to show.
            wizardController.showWizard();
        } else {
            // Cleared so a navigator left over from an earlier start is not reused; onProgress
            // relies on this null check.
            wizardController = null;
            // The title bar progress switched on here is switched off again in onAppManagerEnd.
            consoActivity.setTitleBarProgress(true);
        }
    }

    @Override
    public void onAgsTokenError(boolean duringFirstLaunch, int code) {

        // The duringFirstLaunch argument only appears in the log; the branch below uses the
        // firstLaunch field.
        Timber.tag(logTag2).d("****** onAGSTokenGetError(firstLaunch=" + duringFirstLaunch + ", code=" + code + ")");
        if (firstLaunch && isWizardLaunch()) {
            // Codes -1 and 101 to 104 ask the user to accept and continue, 100 asks to continue,
            // and any other code shows a panel that only allows quitting. Outside a first wizard
            // launch, nothing is shown and the check continues without credentials.
            if (code == -1 || code == 101 || code == 102 || code == 103 || code == 104) {
                // Accept posts the same continue code as the non-wizard path, while quit finishes
                // the activity and releases the navigator.
                final View.OnClickListener positiveListener = v -> activity.getTaskManager()
                        .postOuterEvent(WifiServiceModule.fetchErrorContinueCode, (Object[]) null);
                wizardController.getWizard().showErrorMessage(null, activity.getResources()
                        .getString(R.string.event_ags_token_get_error_10X), R.string.init_btn_accept, positiveListener, R.string.init_btn_quit, createQuitListener());
            } else if (code == 100) {
                // Same continue event as the 101 to 104 case, but with the message for code 100
                // and a continue label instead of accept.
                View.OnClickListener positiveListener = v -> activity.getTaskManager()
                        .postOuterEvent(WifiServiceModule.fetchErrorContinueCode, (Object[]) null);
                wizardController.getWizard().showErrorMessage(null, activity.getResources()
                        .getString(R.string.event_ags_token_get_error_100), R.string.init_btn_continue, positiveListener, R.string.init_btn_quit, createQuitListener());

            } else {
                // Any unlisted code, for example 500, falls through to this panel, which shows
                // only the quit link.
                final InitAppDialog panel = wizardController.createStepPanel();
                panel.setHeaderText(activity.getString(R.string.event_ags_token_get_error));
                panel.setLink2(R.string.init_btn_quit, createQuitListener());
                panel.setCallbackEnabled(false);
                wizardController.showView(panel);
            }
        } else {
            // Outside a first wizard launch, the wifi service module is sent its continue code
            // without any user interaction.
            activity.getTaskManager().postOuterEvent(WifiServiceModule.fetchErrorContinueCode, (Object[]) null);
        }
    }

    @Override
    public void onBadApn(boolean duringFirstLaunch, String apn) {
        // APN check
        Timber.tag(logTag2).d("****** showBadAPNDialog(duringFirstLaunch=" + duringFirstLaunch + ", currentAPN=" + apn + ")");
        // Both branches post the same continue code, so a bad APN never pauses startup here; the
        // only visible effect is the log line.
        if (duringFirstLaunch && isWizardLaunch()) {
            activity.getTaskManager().postOuterEvent(ApnModule.badApnContinueCode, (Object[]) null);
        } else {
            activity.getTaskManager().postOuterEvent(ApnModule.badApnContinueCode, (Object[]) null);
        }
    }

    @Override
    public void onInitAppResult(boolean communicationOk, boolean duringFirstLaunch) {
        // The superclass sees the result first; this override only adds the wizard panel.
        super.onInitAppResult(communicationOk, duringFirstLaunch);
        // The blocking panel is shown only when communicationOk is false and duringFirstLaunch is
        // true on a first wizard launch.
        if (!communicationOk && duringFirstLaunch && firstLaunch && isWizardLaunch()) {
            // The panel uses the default event text and offers only the quit link.
            final InitAppDialog panel = wizardController.createStepPanel();
            panel.setHeaderText(activity.getString(R.string.event_default_text));
            panel.setLink2(R.string.init_btn_quit, createQuitListener());
            panel.setCallbackEnabled(false);
            wizardController.showView(panel);
        }
    }

    @Override
    public void onNotSfrSim(boolean duringFirstLaunch, boolean blockingOnFirstLaunch, boolean srrSim) {
        // All three flags are logged, although duringFirstLaunch is not used in the branch below.
        Timber.tag(logTag2).d("****** showNotSFRSimCardDialog(duringFirstLaunch=" + duringFirstLaunch + ", isBlockingOnFirstLaunch=" + blockingOnFirstLaunch + ", isSRRSimCard=" + srrSim + ")");
        if (firstLaunch && blockingOnFirstLaunch && isWizardLaunch()) {
            // If srrSim is true, the check continues even when blocking is requested. Otherwise a
            // quit-only panel is shown.
            if (srrSim) {
                // This event is also what the non-blocking path posts when srrSim is true.
                activity.getTaskManager().postOuterEvent(SimCheckModule.srrSimContinueEvent, (Object[]) null);
            } else {
                final InitAppDialog panel = wizardController.createStepPanel();
                panel.setHeaderText(R.string.event_no_sfr_network);
                panel.setLink2(R.string.init_btn_quit, createQuitListener());
                panel.setCallbackEnabled(false);
                wizardController.showView(panel);
            }
        } else {
            // No question is asked here: a module left waiting is told to continue.
            activity.getTaskManager().postOuterEvent(srrSim ? SimCheckModule.srrSimContinueEvent : SimCheckModule.notSfrSimContinueEvent, (Object[]) null);
        }
    }


    @Override
    public void onAppsLoaded(AppEntry[] appEntries) {
        // The loaded entries are ignored apart from this log line.
        Timber.tag(logTag2).d("****** onApplicationDataAddApplications()");
    }

    @Override
    public void onPlaneMode(boolean blocking) {
        // The navigator is logged as well, which shows null outside a first wizard launch.
        Timber.tag(logTag2).d("****** showPlaneModeBlockingDialog() %s", wizardController);
        // When not blocking, or not on a first wizard launch, plane mode is accepted and the flow
        // continues.
        if (firstLaunch && blocking && isWizardLaunch()) {
            // Plane mode blocks the wizard with a quit-only panel.
            final InitAppDialog panel = wizardController.createStepPanel();
            panel.setHeaderText(R.string.event_plane_mode_first_launch);
            panel.setLink2(R.string.init_btn_quit, createQuitListener());
            panel.setCallbackEnabled(false);
            wizardController.showView(panel);
        } else {
            // The plane mode module is told to continue, accepting plane mode.
            activity.getTaskManager().postOuterEvent(PlaneModeModule.planeModeContinueEvent, (Object[]) null);
        }

    }

    @Override
    public void onBlackListed(boolean duringFirstLaunch, String message) {
        Timber.tag(logTag2).d("****** showInitAppDeviceInBlackListDialog()");

        // A null message is replaced by the blacklist text formatted with the application name.
        String text = message;
        if (text == null) {
            // application specific
            text = activity.getResources().getString(R.string.device_in_blacklist, getAppName());
        }

        // An effectively final copy is needed because the dialog lambda below captures it.
        final String finalText = text;
        // In the wizard, a blacklisted device gets a quit-only panel that finishes the activity
        // directly.
        if (firstLaunch && isWizardLaunch()) {
            final InitAppDialog panel = wizardController.createStepPanel();
            panel.setHeaderText(finalText);
            panel.setLink2(R.string.init_btn_quit, createQuitListener());
            panel.setCallbackEnabled(false);
            wizardController.showView(panel);
        } else {
            activity.runOnUiThread(() -> {
                final AppManagerDialog dialog = activity.createAlertDialog();
                dialog.setMessageRes(R.drawable.ic_popup_alert);
                dialog.setTitle(R.string.in_blacklist_title);
                dialog.setMessageText(finalText);
                // Outside the wizard, quit does not finish the activity itself; it posts the
                // black-listed negative event and leaves the outcome to the compatibility module.
                dialog.setPositiveButton(R.string.init_btn_quit, v -> {
                    dialog.dismiss();
                    dialog.setPositiveButton(R.string.init_btn_quit, null);
                    activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_BLACK_LISTED_NEGATIVE, (Object[]) null);
                });
                dialog.setCancelable(false);
                dialog.show();
            });
        }
    }

    @Override
    public void onInsufficientBearer(boolean duringFirstLaunch, boolean blocking) {
        Timber.tag(logTag2).d("****** showInsufficientBearerBlockingDialog()");
        // The bearer panel appears only on a blocking first wizard launch. Otherwise the check
        // continues without a usable bearer.
        if (firstLaunch && blocking && isWizardLaunch()) {
            // An insufficient bearer stops a blocking first wizard launch with a quit-only panel.
            final InitAppDialog panel = wizardController.createStepPanel();
            panel.setHeaderText(R.string.event_beared);
            panel.setLink2(R.string.init_btn_quit, createQuitListener());
            panel.setCallbackEnabled(false);
            wizardController.showView(panel);
        } else {
            // The network bearer module is told to continue despite the insufficient bearer.
            activity.getTaskManager().postOuterEvent(NetworkBearerModule.insufficientBearerContinueCode, (Object[]) null);
        }
    }

    @Override
    public void onNewVersionMandatory(boolean duringFirstLaunch, String message) {
        Timber.tag(logTag2).d("****** showInitAppNewVersionMandatoryDialog()");
        // A null message is replaced by the mandatory-update text formatted with the application
        // name.
        String text = message;
        if (text == null) {
            text = activity.getResources().getString(R.string.update_message_mandatory, getAppName());
        }

        final String finalText = text;
        // In the wizard, install posts the mandatory positive event and quit posts the negative
        // one, so even quitting goes through the compatibility module.
        if (firstLaunch && isWizardLaunch()) {
            final View.OnClickListener positiveListener = v -> activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_UPGRADE_MANDATORY_POSITIVE, (Object[]) null);
            final View.OnClickListener negativeListener = v -> activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_UPGRADE_MANDATORY_NEGATIVE, (Object[]) null);
            wizardController.getWizard().showErrorMessage(null, finalText, R.string.init_btn_install, positiveListener, R.string.init_btn_quit, negativeListener);
        } else {
            activity.runOnUiThread(() -> {
                final AppManagerDialog dialog = activity.createAlertDialog();
                dialog.setMessageRes(R.drawable.ic_popup_alert);
                dialog.setTitle(R.string.event_init_update_title);
                dialog.setMessageText(finalText);
                // In this dialog the positive button is quit and posts the negative event, while
                // the negative button is install and posts the positive event; the roles are
                // swapped compared with the wizard call.
                dialog.setPositiveButton(R.string.init_btn_quit, v -> {
                    dialog.dismiss();
                    dialog.setPositiveButton(R.string.init_btn_quit, null);
                    activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_UPGRADE_MANDATORY_NEGATIVE, (Object[]) null);
                });
                dialog.setNegativeButton(R.string.init_btn_install, v -> {
                    dialog.dismiss();
                    dialog.setNegativeButton(R.string.init_btn_install, null);
                    activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_UPGRADE_MANDATORY_POSITIVE, (Object[]) null);
                });
                dialog.setCancelable(false);
                dialog.show();
            });
        }
    }

    @Override
    public void onProbesKo(boolean firstLaunch, boolean wifi) {
        // This firstLaunch is the method parameter, which shadows the field, so this check follows
        // the caller's flag rather than the value stored by onAppManagerStart.
        if (firstLaunch && isWizardLaunch()) {
            final InitAppDialog panel = wizardController.createStepPanel();
            panel.setHeaderText(R.string.event_checkprobes);
            panel.setLink2(R.string.init_btn_quit, createQuitListener());
            panel.setCallbackEnabled(false);
            wizardController.showView(panel);
        } else if (wifi) {
            // On wifi the user chooses: the button labelled for 3G posts wifiDisconnectRetryCode,
            // and continue posts wifiActivateCode.
            activity.runOnUiThread(() -> {
                final AppManagerDialog dialog = activity.createAlertDialog();
                dialog.setMessageRes(R.drawable.ic_popup_alert);
                dialog.setTitle(R.string.app_name);
                dialog.setMessageText(activity.getResources().getString(R.string.event_checkprobes_wifi));
                dialog.setNegativeButton(R.string.event_checkprobes_btn_3g, v -> {
                    dialog.dismiss();
                    dialog.setNegativeButton(R.string.event_checkprobes_btn_3g, null);
                    activity.getTaskManager().postOuterEvent(ProbeModule.wifiDisconnectRetryCode, (Object[]) null);
                });
                dialog.setPositiveButton(R.string.init_btn_continue, v -> {
                    dialog.dismiss();
                    dialog.setPositiveButton(R.string.init_btn_continue, null);
                    activity.getTaskManager().postOuterEvent(ProbeModule.wifiActivateCode, (Object[]) null);
                });
                dialog.setCancelable(false);
                dialog.show();
            });
        } else {
            // Without wifi there is no choice to make: a long toast is shown and the probe module
            // is told to continue in the same UI-thread task.
            activity.runOnUiThread(() -> {
                CustomToast.makeCustom(activity, R.string.event_checkprobes, Toast.LENGTH_LONG).show();
                activity.getTaskManager().postOuterEvent(ProbeModule.probesKoContinueCode, (Object[]) null);
            });
        }
    }

    @Override
    public void onNewVersionOptional(boolean duringFirstLaunch, String message) {
        Timber.tag(logTag2).d("****** showInitAppNewVersionOptionalDialog()");
        // A null message is replaced by the optional-update text formatted with the application
        // name.
        String text = message;
        if (text == null) {
            text = activity.getResources().getString(R.string.update_message_optional, getAppName());
        }

        final String finalText = text;
        // In the wizard, install posts the optional positive event and reject posts the negative
        // one; an optional update offers reject rather than quit.
        if (firstLaunch && isWizardLaunch()) {
            final View.OnClickListener positiveListener = v -> activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_UPGRADE_OPTIONAL_POSITIVE, (Object[]) null);
            final View.OnClickListener negativeListener = v -> activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_UPGRADE_OPTIONAL_NEGATIVE, (Object[]) null);
            wizardController.getWizard().showErrorMessage(null, finalText, R.string.init_btn_install, positiveListener, R.string.init_btn_reject, negativeListener);
        } else {
            activity.runOnUiThread(() -> {
                final AppManagerDialog dialog = activity.createAlertDialog();
                dialog.setMessageRes(R.drawable.ic_popup_alert);
                dialog.setTitle(R.string.event_init_update_title);
                dialog.setMessageText(finalText);
                // As in the mandatory dialog, the roles are swapped: the positive button rejects
                // and posts the negative event, and the negative button installs.
                dialog.setPositiveButton(R.string.init_btn_reject, v -> {
                    dialog.dismiss();
                    dialog.setPositiveButton(R.string.init_btn_reject, null);
                    activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_UPGRADE_OPTIONAL_NEGATIVE, (Object[]) null);
                });
                dialog.setNegativeButton(R.string.init_btn_install, v -> {
                    dialog.dismiss();
                    dialog.setNegativeButton(R.string.init_btn_install, null);
                    activity.getTaskManager().postOuterEvent(CompatibilityModule.DIALOG_UPGRADE_OPTIONAL_POSITIVE, (Object[]) null);
                });
                dialog.setCancelable(false);
                dialog.show();
            });
        }
    }

    @Override
    public void onMobileDataBlocked(boolean duringFirstLaunch, boolean wifiConnected) {
        // Both arguments are ignored; mobile data being blocked never stops startup here.
        Timber.tag(logTag2).i("onMobileDataBlockedError()");
        // No question is asked: the waiting module is told to continue.
        activity.getTaskManager().postOuterEvent(MobileDataModule.mobileDataKoContinueEvent, (Object[]) null);
    }

    @Override
    public void onAppManagerEnd() {
        Timber.tag(logTag2).i("onAppMgrEnd()");
        // Turns off the title bar progress that onAppManagerStart switches on outside a first
        // wizard launch.
        consoActivity.setTitleBarProgress(false);
        // The application is told initialization is finished only after the progress indicator is
        // cleared.
        consoActivity.getSfrApplication().onInitialized();
    }

    @Override
    public void onStartSplashScreen() {
        Timber.tag(logTag2).d("startSplashscreen()");
        // The splash screen is delegated entirely to the activity.
        consoActivity.showSplashScreen();
    }

    @Override
    public void onWifiConnectedAtStart() {
        Timber.tag(logTag2).d("****** showWiFiConnActivatedDialog()");

        // Dialog for firstLaunch:
        if (firstLaunch && isWizardLaunch()) {
            // In the wizard, accepting posts the wifi disconnection approval, and quit finishes
            // the activity. Outside a first wizard launch this handler shows nothing and posts no
            // event.
            final View.OnClickListener positiveListener = v -> activity.getTaskManager()
                    .postOuterEvent(WifiConnectionModule.wifiDisconnectionApprovedEvent, (Object[]) null);
            wizardController.getWizard().showErrorRes(null, R.string.event_wifi_conn_activate, R.string.init_btn_accept, positiveListener, R.string.init_btn_quit, createQuitListener());
        }
    }

    @Override
    public void onRoamingDataDisabled() {
        Timber.tag(logTag2).d("****** showNoDataRoamingBlockingDialog()");
        // Roaming blocks only on a first wizard launch, with a quit-only panel. Otherwise the
        // check continues.
        if (firstLaunch && isWizardLaunch()) {
            // Disabled data roaming blocks the wizard with a quit-only panel.
            final InitAppDialog panel = wizardController.createStepPanel();
            panel.setHeaderText(R.string.event_roaming);
            panel.setLink2(R.string.init_btn_quit, createQuitListener());
            panel.setCallbackEnabled(false);
            wizardController.showView(panel);
        } else {
            // The roaming module is told to continue even though roaming data is disabled.
            activity.getTaskManager().postOuterEvent(RoamingModule.roamingDataDisabledContinueEvent, (Object[]) null);
        }
    }

    @Override
    public void onBadTime() {
        Timber.tag(logTag2).d("****** showDeviceHasBadTimeDialog()");
        // The device's current time is formatted once with French day and month names, so the
        // wizard and dialog branches show the same string next to the application name.
        String dateString = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss", Locale.FRANCE).format(System.currentTimeMillis());
        if (firstLaunch && isWizardLaunch()) {
            // Continue posts the bad-time continue code; quit finishes the activity and releases
            // the navigator.
            final View.OnClickListener positiveListener = v -> activity.getTaskManager().postOuterEvent(TimeModule.badTimeContinueCode, (Object[]) null);
            wizardController.getWizard().showErrorMessage(null, activity.getResources().getString(R.string.event_bad_time, dateString, getAppName()), R.string.init_btn_continue, positiveListener, R.string.init_btn_quit, createQuitListener());
        } else {
            activity.runOnUiThread(() -> {
                final AppManagerDialog dialog = activity.createAlertDialog();
                dialog.setMessageRes(R.drawable.ic_popup_alert);
                dialog.setTitle(R.string.app_name);
                dialog.setMessageText(activity.getResources().getString(R.string.event_bad_time, dateString, getAppName()));
                // Unlike the blacklist and update dialogs, quit here finishes the activity
                // directly and posts no event.
                dialog.setPositiveButton(R.string.init_btn_quit, v -> {
                    dialog.dismiss();
                    dialog.setPositiveButton(R.string.init_btn_quit, null);
                    activity.finish();
                });
                // The continue button posts the same bad-time continue code as the wizard's
                // positive listener.
                dialog.setNegativeButton(R.string.init_btn_continue, v -> {
                    dialog.dismiss();
                    dialog.setNegativeButton(R.string.init_btn_continue, null);
                    activity.getTaskManager().postOuterEvent(TimeModule.badTimeContinueCode, (Object[]) null);
                });
                dialog.setCancelable(false);
                dialog.show();
            });
        }
    }
}
