/*
 * Decides at startup whether the application may run on this device and whether an upgrade is
 * offered or required, and drives the matching dialogs through events. checkPrecondition copies
 * InitialCheckModule's enabled flag into serverAllowed; init resets InitState; action calls
 * initialize, which lets configProvider fetch the configuration and fills InitState from V1
 * product rules or a V2 status code. reportResult and showDialog post the resulting status event;
 * if it awaits an answer, needsRetry makes action call waitFor, and onEvent handles the answer.
 * getResult is OK only after a successful run, which AppsModule requires.
 */
package com.welvelia.android.appmanager2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import com.welvelia.android.init.AppInitializer;
import com.welvelia.android.model.ProductCatalog;
import com.welvelia.android.model.SearchResult;
import com.welvelia.android.parser.ConfigHandler;
import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.app.module.AppManagerInfo;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.app.module.SortableName;
import com.welvelia.android.net.AppVersion;
import com.welvelia.android.net.device.DeviceInfo;
import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.settings.AppSettings;
import com.welvelia.android.settings.EntryHolder;
import com.welvelia.android.appmanager.AnalyticsHelper;
import com.welvelia.android.appmanager.BaseAppManagerActivity;
import com.welvelia.android.common.BaseApplication;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Process version & compatibility part of the initialization .
 * 
 */
public class CompatibilityModule extends Module
{
   /** The log tag. */
   private final static String                 TAG                              = "[AppMgrModule "
                                                                                   + CompatibilityModule.class
                                                                                      .getSimpleName() + "]";

   /** Connectivity is OK sent. */
   public static final ModuleEvent             CONNECTIVITY_OK_EVENT            =
                                                                                   new ModuleEvent("CONNECTIVITY_OK");

   /** The communication with server completed has been done. */
   public static final ModuleEvent             COMMUNICATION_OK_EVENT           =
                                                                                   new ModuleEvent(
                                                                                      "COMMUNICATION_WITH_SERVER_COMPLETED_OK");

   /** The communication with server completed KO. */
   public static final ModuleEvent             COMMUNICATION_KO_EVENT           =
                                                                                   new ModuleEvent(
                                                                                      "COMMUNICATION_WITH_SERVER_COMPLETED_KO");

   /** The application received configuration data from server. */
   public static final ModuleEvent             CONFIGURATION_RECEIVED_EVENT     =
                                                                                   new ModuleEvent(
                                                                                      "CONFIGURATION_DATA_RECEIVED");

   /** The message received from server event. */
   public static final ModuleEvent             MESSAGES_RECEIVED_EVENT          =
                                                                                   new ModuleEvent(
                                                                                      "MESSAGES_RECEIVED");

   /** The black list event. */
   public static final ModuleEvent             BLACK_LIST_EVENT                 =
                                                                                   new ModuleEvent(
                                                                                      "DEVICE_IN_BLACK_LIST");

   /** The grey list event. */
   public static final ModuleEvent             GREY_LIST_EVENT                  =
                                                                                   new ModuleEvent(
                                                                                      "DEVICE_IN_GREY_LIST");

   /**
    * Posted when the device status is OK or the user accepts the grey-list dialog, just before
    * showDialog checks for upgrades.
    */
   public static final ModuleEvent             FIRST_TIME_LAUNCH_EVENT          =
                                                                                   new ModuleEvent(
                                                                                      "WRITE_FIRST_TIME_LAUNCH");

   /** The new version mandatory event. */
   public static final ModuleEvent             NEW_VERSION_MANDATORY_EVENT      =
                                                                                   new ModuleEvent(
                                                                                      "NEW_VERSION_MANDATORY");

   /** The new version optional event. */
   public static final ModuleEvent             NEW_VERSION_OPTIONAL_EVENT       =
                                                                                   new ModuleEvent(
                                                                                      "NEW_VERSION_OPTIONAL");

   /** The check finished positive event. */
   public static final ModuleEvent             CHECK_POSITIVE_EVENT             =
                                                                                   new ModuleEvent(
                                                                                      "CHECK_FINISHED_POSITIVE");

   /** The check finished negative event. */
   public static final ModuleEvent             CHECK_NEGATIVE_EVENT             =
                                                                                   new ModuleEvent(
                                                                                      "CHECK_FINISHED_NEGATIVE");

   /** The Constant DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE. */
   public static final SortableName            DIALOG_UPGRADE_MANDATORY_POSITIVE    =
                                                                                      new SortableName(
                                                                                         "DIALOG_TYPE_UPGRADE_MANDATORY_POSITIVE");

   /** The Constant DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE. */
   public static final SortableName            DIALOG_UPGRADE_MANDATORY_NEGATIVE    =
                                                                                      new SortableName(
                                                                                         "DIALOG_TYPE_UPGRADE_MANDATORY_NEGATIVE");

   /** The Constant DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE. */
   public static final SortableName            DIALOG_UPGRADE_OPTIONAL_POSITIVE     =
                                                                                      new SortableName(
                                                                                         "DIALOG_TYPE_UPGRADE_OPTIONAL_POSITIVE");

   /** The Constant DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE. */
   public static final SortableName            DIALOG_UPGRADE_OPTIONAL_NEGATIVE     =
                                                                                      new SortableName(
                                                                                         "DIALOG_TYPE_UPGRADE_OPTIONAL_NEGATIVE");

   /** The Constant DIALOG_TYPE_BLACK_LISTED_NEGATIVE. */
   public static final SortableName            DIALOG_BLACK_LISTED_NEGATIVE         =
                                                                                      new SortableName(
                                                                                         "DIALOG_TYPE_BLACK_LISTED_NEGATIVE");

   /** The Constant DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE. */
   public static final SortableName            DIALOG_GREY_LISTED_POSITIVE          =
                                                                                      new SortableName(
                                                                                         "DIALOG_TYPE_GREY_LISTED_USAGE_POSITIVE");

   /** The Constant DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE. */
   public static final SortableName            DIALOG_GREY_LISTED_NEGATIVE          =
                                                                                      new SortableName(
                                                                                         "DIALOG_TYPE_GREY_LISTED_USAGE_NEGATIVE");

   /**
    * Answer to the no-network dialog; onEvent ends the check negatively.
    */
   public static final SortableName            DIALOG_NO_NETWORK_EXIT               =
                                                                                      new SortableName(
                                                                                         "DIALOG_TYPE_NO_NETWORK_AVAILABLE_EXIT");

   /**
    * Passed to configProvider.initialize and used by parseExtraXml to fetch the message XML.
    */
   private final NetworkHelper                 downloader;

   /** The Context. */
   protected Context                           context;

   /**
    * Holds the fetched configuration; initialize, reportResult and parseExtraXml all read from it,
    * so the provider's initialize must run first.
    */
   private AppInitializer                      configProvider;

   /**
    * Null until init runs; applyV1Status, applyV2Status and showDialog write into it, so init must
    * come before action.
    */
   private InitState                           initState                        = null;

   /**
    * Set only when initialize succeeded and reportResult returned without throwing; getResult maps
    * it to OK or ERROR.
    */
   private boolean                             initDone                         = false;

   /**
    * Only passed on to configProvider.initialize.
    */
   private boolean                             forceCheck                       = false;

   /**
    * Besides being passed to the provider, makes initialize succeed whatever the provider returns
    * and makes reportResult stop after COMMUNICATION_OK_EVENT, so no status dialog is shown.
    */
   private boolean                             skipInit                         = false;

   /**
    * Only passed on to configProvider.initialize.
    */
   private boolean                             useFixedUrl                      = true;

   /**
    * When false while serverAllowed is true, onError sets needsRetry so action waits instead of
    * going on.
    */
   private boolean                             continueOnError                  = true;

   /**
    * Recomputed in checkPrecondition and false when InitialCheckModule does not report OK. Sent
    * with most events, and required for the grey-list status and for the V1 shouldWork flag.
    */
   private boolean                             serverAllowed                    = true;

   /**
    * Set when an error or a dialog event was posted; action then calls waitFor, and onEvent
    * answers with wakeUp or a negative finish. init resets it for each run.
    */
   private boolean                             needsRetry                       = false;

   /**
    * Internal status part of the compatibility module.
    * 
    */
   protected final static class InitState
   {
      /**
       * Set by initialize when the provider failed or a status could not be applied.
       */
      public boolean failed         = false;

      public String  message        = null;

      /**
       * Wins over every other status in reportResult: the device is accepted and only the upgrade
       * check in showDialog remains.
       */
      public boolean okStatus       = false;

      public String  okMessage      = null;

      /**
       * Black-list flag; reportResult checks it after okStatus and sends notCompatibleMessage with
       * BLACK_LIST_EVENT.
       */
      public boolean notCompatible  = false;

      public String  notCompatibleMessage = null;

      /**
       * Grey-list flag; reportResult only acts on it when serverAllowed is true.
       */
      public boolean shouldWork     = false;

      public String  shouldWorkMessage = null;

      /**
       * Checked first by showDialog; when false the application is unblocked and the module woken.
       */
      public boolean upgradeRequired        = false;

      /**
       * Chooses between the mandatory and optional upgrade events; only read while upgradeRequired
       * is true.
       */
      public boolean mandatory      = false;

      public String  mandatoryMessage = null;

      public String  optionalMessage = null;

      /**
       * Passed to AppInfoPrefs.shouldShowOptionalPopup as the key for the optional popup; V1 fills
       * it from section.title, V2 from status.countInteraction.
       */
      public String  optionalDetail = null;

      /**
       * Opened by openUpdateUrl with an ACTION_VIEW intent.
       */
      public String  upgradeUrl     = null;
   }

   /**
    * Instantiates a new compatibility module.
    * 
    * @param context the context
    * @param name the name
    * @param configProvider the provider of the application configuration
    */
   public CompatibilityModule(Context context, String name, AppInitializer configProvider, boolean forceCheck,
      boolean skipInit, boolean useFixedUrl, boolean continueOnError)
   {
      super(ModuleId.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, 2, name);

      this.context = context;

      this.downloader = new NetworkHelper(this.context);
      this.configProvider = configProvider;

      this.forceCheck = forceCheck;
      this.skipInit = skipInit;
      this.useFixedUrl = useFixedUrl;
      this.continueOnError = continueOnError;
   }

   /**
    * Fills InitState from V1 rules: a matching options rule (index >= 0) gives okStatus and a
    * matching extras rule gives notCompatible, so both can be true, in which case reportResult
    * prefers okStatus. Always returns true.
    */
   private boolean applyV1Status(ProductCatalog.Header header, ProductCatalog.Section section, AppVersion appVersion)
   {
      // look for OS compatibility
      int index = AppInfoPrefs.findLastMatchingRule(DeviceInfo.getModel(context), DeviceInfo.getBuildId(context),
         section.options);
      if (index >= 0)
      {
         initState.okStatus = true;
         initState.okMessage = section.options.get(index).okMessage;
      }
      else
      {
         initState.okStatus = false;
      }
      // look for OS incompatibility
      index =
         AppInfoPrefs.findLastMatchingRule(DeviceInfo.getModel(context), DeviceInfo.getBuildId(context),
            section.extras);
      if (index >= 0)
      {
         initState.notCompatible = true;
         initState.notCompatibleMessage = section.extras.get(index).koMessage;
      }
      else
      {
         initState.notCompatible = false;
      }
      // shouldWork is only raised here, not cleared, so it keeps the false set by init when
      // serverAllowed is false.
      if (serverAllowed)
      {
         initState.shouldWork = true;
         initState.shouldWorkMessage = header.label;
      }
      // an upgrade is available if the server version is newer than the app version
      AppVersion newerVersion = new AppVersion(section.id);
      if (newerVersion.isNewerThan(appVersion))
      {
         initState.upgradeRequired = true;
         initState.upgradeUrl = section.link;
      }
      else
      {
         initState.upgradeRequired = false;
      }
      // look for update mandatory
      if ("mandatory".equalsIgnoreCase(section.requirement))
      {
         initState.mandatory = true;
         initState.mandatoryMessage = header.note;
      }
      else
      {
         initState.mandatory = false;
         initState.optionalMessage = header.hint;
         initState.optionalDetail = section.title;
      }

      return true;
   }

   /**
    * Maps one V2 status code onto InitState. okStatus, shouldWork, notCompatible and
    * upgradeRequired are assigned on each call, and at most one of the first three can be true.
    * Example: "MUST_UPGRADE" leaves all three false and sets upgradeRequired and mandatory, so
    * reportResult falls through to showDialog, which posts NEW_VERSION_MANDATORY_EVENT. Always
    * returns true.
    */
   private boolean applyV2Status(SearchResult.Status status)
   {
      // look for OS compatibility
      if (status.code.equals("OK"))
      {
         initState.okStatus = true;
         initState.okMessage = status.message;
      }
      else
      {
         initState.okStatus = false;
      }
      if (status.code.equals("SHOULD_WORK"))
      {
         initState.shouldWork = true;
         initState.shouldWorkMessage = status.message;
      }
      else
      {
         initState.shouldWork = false;
      }
      // look for OS incompatibility
      if (status.code.equals("NOT_COMPATIBLE"))
      {
         initState.notCompatible = true;
         initState.notCompatibleMessage = status.message;
      }
      else
      {
         initState.notCompatible = false;
      }
      // look for update
      if (status.code.equals("MUST_UPGRADE") || status.code.equals("SHOULD_UPGRADE"))
      {
         initState.upgradeRequired = true;
         // For both upgrade codes the store URL comes from status.url. The optional-popup key
         // comes from status.countInteraction.
         initState.upgradeUrl = status.url;
         // look for update mandatory
         if (status.code.equals("MUST_UPGRADE"))
         {
            initState.mandatory = true;
            initState.mandatoryMessage = status.message;
         }
         else
         {
            initState.mandatory = false;
            initState.optionalMessage = status.message;
            initState.optionalDetail = status.countInteraction;
         }
      }
      else
      {
         initState.upgradeRequired = false;
      }
      return true;
   }

   /**
    * Send HTTP request and apply compatibility rules to determine status of current application.
    * 
    * @return true if succeeded, false if I/O error or did not complied with the rules.
    */
   private boolean initialize()
   {
      boolean success = false;
      // The provider is initialized even when skipInit is set; skipInit then counts as success
      // whatever it returns.
      boolean initialized = configProvider.initialize(context, downloader, forceCheck, skipInit, useFixedUrl);

      if (skipInit)
      {
         success = true;
      }
      else if (initialized)
      {
         // Posted as soon as the provider succeeded, before its data is checked.
         postEvent(CONNECTIVITY_OK_EVENT, (Object[]) null);
         boolean status = false;
         if (configProvider.getInitType() == AppManagerInfo.InitAppVersion.INIT_APP_V1)
         {
            Map<String, ProductCatalog> products = configProvider.getAppsByName();
            if (products == null)
            {
               return false;
            }
            // The V1 map is looked up with this app's request id to find its own rules. A missing
            // map or entry returns false without setting initState.failed.
            ProductCatalog product = products.get(configProvider.getRequestBuilder().getAppId());
            if (product == null)
            {
               return false;
            }
            status = applyV1Status(product.header, product.section, configProvider.getRequestBuilder().appVersion);
         }
         else if (configProvider.getInitType() == AppManagerInfo.InitAppVersion.INIT_APP_V2)
         {
            SearchResult.Status syncStatus = configProvider.getConfig().status;
            if (syncStatus == null)
            {
               return false;
            }
            status = applyV2Status(syncStatus);
         }
         // status also stays false when the init type is neither V1 nor V2, which marks the run
         // failed.
         if (!status)
         {
            initState.failed = true;
            success = false;
         }
         else
         {
            success = true;
         }
      }
      else
      {
         initState.failed = true;
         // Only V1 counts launches whose configuration fetch failed.
         if (configProvider.getInitType() == AppManagerInfo.InitAppVersion.INIT_APP_V1)
         {
            // count each bad launch
            AppInfoPrefs.incrementOfflineLaunchCount(context);
         }
         success = false;
      }

      return success;
   }

   @Override
   protected void onEvent(SortableName type, Object... datas)
   {
      // Dialog answers are matched by identity with the static constants above; every other event
      // type only wakes the module.
      super.onEvent(type, datas);
      // dialog for new version (mandatory)
      if (type == DIALOG_UPGRADE_MANDATORY_POSITIVE)
      {
         // Both mandatory answers keep the application blocked; accepting opens the store link and
         // then also ends negatively through openUpdateUrl.
         AppInfoPrefs.setApplicationBlocked(context, true);
         openUpdateUrl();
      }
      // end dialog for new version (mandatory)
      else if (type == DIALOG_UPGRADE_MANDATORY_NEGATIVE)
      {
         AppInfoPrefs.setApplicationBlocked(context, true);
         finishNegative();
      }
      // dialog for new version (optional)
      else if (type == DIALOG_UPGRADE_OPTIONAL_POSITIVE)
      {
         AppInfoPrefs.setApplicationBlocked(context, true);
         openUpdateUrl();
      }
      // end dialog for new version (optional)
      else if (type == DIALOG_UPGRADE_OPTIONAL_NEGATIVE)
      {
         // Declining an optional upgrade unblocks the app, counts the refusal and lets the check
         // finish positively.
         AppInfoPrefs.setApplicationBlocked(context, false);
         AppInfoPrefs.incrementOptionalPopupCount(context);
         postEvent(CHECK_POSITIVE_EVENT, (Object[]) null);
         wakeUp();
      }
      // dialog for black list
      else if (type == DIALOG_BLACK_LISTED_NEGATIVE)
      {
         AppInfoPrefs.setApplicationBlocked(context, true);
         finishNegative();
      }
      // dialog for grey list
      else if (type == DIALOG_GREY_LISTED_POSITIVE)
      {
         // Accepting the grey-list dialog goes on as for an OK status: first-launch event, then
         // the upgrade check.
         postEvent(FIRST_TIME_LAUNCH_EVENT, new Object[0]);
         showDialog();
      }
      // end dialog for grey list
      else if (type == DIALOG_GREY_LISTED_NEGATIVE)
      {
         // Declining the grey-list dialog clears the stored app info before ending negatively.
         AppInfoPrefs.clearAppInfo(context);
         finishNegative();
      }
      // no network
      else if (type == DIALOG_NO_NETWORK_EXIT)
      {
         finishNegative();
      }
      else
      // wake up
      {
         wakeUp();
      }
   }

   /**
    * Manages communication with server errors.
    * 
    * @param error the error, or null
    */
   public void onError(Throwable error)
   {
      // handle errors
      if (context instanceof Activity)
      {
         // Analytics are logged only when the context is an Activity whose Application is a
         // BaseApplication.
         Application app = ((Activity) context).getApplication();
         if (app instanceof BaseApplication)
         {
            AnalyticsHelper.logEvent(app, "init_app_v2",
               "failure", COMMUNICATION_KO_EVENT.toString());
         }
      }
      // Listeners receive serverAllowed as the event data.
      postEvent(COMMUNICATION_KO_EVENT, serverAllowed);
      // wait unless errors should be ignored
      if (serverAllowed && !continueOnError)
      {
         // With continueOnError set, or with no server check, the module does not wait and
         // initialization goes on after the failure.
         needsRetry = true;
      }
   }

   @Override
   public boolean checkPrecondition() throws ModuleException
   {
      InitialCheckModule initialCheckModule = (InitialCheckModule) super.getManager().getModule(InitialCheckModule.class);
      if (initialCheckModule.getResult().getCode() == ModuleResult.ResultCode.OK)
      {
         // isEnabled returns InitialCheckModule's stored firstLaunch flag, so the server check
         // depends on it; this precondition itself never holds the module back.
         serverAllowed = initialCheckModule.isEnabled();
      }
      else
      {
         serverAllowed = false;
      }
      return true;
   }

   @Override
   public void init()
   {
      // A fresh InitState per run keeps flags from an earlier run out of the new status.
      initState = new InitState();
      initDone = false;
      needsRetry = false;
   }

   @Override
   public void action()
   {
      boolean status = false;
      try
      {
         // Any exception, including one from reportResult, goes to onError and leaves initDone
         // false, so getResult reports ERROR and AppsModule will not run.
         status = initialize();
         if (status)
         {
            reportResult();
            initDone = true;
         }
         else
         {
            onError(null);
         }
      }
      catch (Throwable t)
      {
         onError(t);
      }
      if (needsRetry)
      {
         // Waits when a dialog or error event is pending; needsRetry is set by onError,
         // reportResult or showDialog during this call.
         super.waitFor(0L);
      }
   }

   @Override
   public void complete()
   {

   }

   /**
    * Report result to other observers (send events).
    */
   public void reportResult()
   {
      // Sent on every successful run, including with skipInit, before any status handling.
      postEvent(COMMUNICATION_OK_EVENT, serverAllowed);
      if (skipInit)
      {
         return;
      }
      if (configProvider.getInitType() == AppManagerInfo.InitAppVersion.INIT_APP_V2)
      {
         List<SearchResult.Link> l = configProvider.getConfig().links;
         // CONFIGURATION_RECEIVED_EVENT is only sent for V2 configurations with at least one link.
         if (l.size() >= 1)
         {
            postEvent(CONFIGURATION_RECEIVED_EVENT, new AppSettings(l));
         }
      }
      // Order of precedence: okStatus, then notCompatible, then shouldWork (only with
      // serverAllowed), otherwise straight to the upgrade check. Example: a V1 device matching
      // both an options and an extras rule is treated as OK.
      if (initState.okStatus)
      {
         postEvent(FIRST_TIME_LAUNCH_EVENT, new Object[0]);
         showDialog();
      }
      else if (initState.notCompatible)
      {
         if (context instanceof BaseAppManagerActivity)
         {
            AnalyticsHelper.logEvent(((BaseAppManagerActivity) context).getApplication(),
               "init_app_v2", "success", BLACK_LIST_EVENT.toString());
         }
         postEvent(BLACK_LIST_EVENT, initState.notCompatibleMessage, serverAllowed);
         // The black-list dialog expects an answer, so action will wait.
         needsRetry = true;
      }
      else if (serverAllowed && initState.shouldWork)
      {
         if (context instanceof BaseAppManagerActivity)
         {
            AnalyticsHelper.logEvent(((BaseAppManagerActivity) context).getApplication(),
               "init_app_v2", "success", GREY_LIST_EVENT.toString());
         }
         postEvent(GREY_LIST_EVENT, initState.shouldWorkMessage, serverAllowed);
         needsRetry = true;
      }
      else
      {
         showDialog();
      }
      // parse message if available, sends message event if available
      if (configProvider.getConfig().message != null)
      {
         // Runs after the status events, even while a dialog is still awaiting an answer.
         parseExtraXml();
      }
   }

   /**
    * Parse XML file as downloaded from applications. (message badges)
    */
   protected void parseExtraXml()
   {
      String url = configProvider.getConfig().message;
      // Only values starting with "http" are fetched; anything else leaves the badges unchanged.
      if (url != null && url.startsWith("http"))
      {
         String xml = downloader.fetchText(url, null);
         if (xml != null)
         {
            try
            {
               ConfigHandler handler = new ConfigHandler();
               // ConfigHandler collects the parsed document; a SAXException keeps the old badges
               // and posts nothing.
               Xml.parse(xml, handler);
               // replace the badges with the downloaded ones
               configProvider.getConfig().badges = handler.getConfig().badges;
               postEvent(MESSAGES_RECEIVED_EVENT, new EntryHolder(configProvider.getConfig().badges));
            }
            catch (SAXException e)
            {
               // ignore malformed responses
            }
         }
      }

   }

   /**
    * Mandatory upgrades always post their event, while optional ones post only when AppInfoPrefs
    * allows the popup for optionalDetail; with no upgrade the app is unblocked and the module
    * woken. When the optional popup is suppressed nothing is posted and needsRetry is left as it
    * was, so action does not wait for it.
    */
   protected void showDialog()
   {
      if (initState.upgradeRequired)
      {
         if (initState.mandatory)
         {
            if (context instanceof BaseAppManagerActivity)
            {
               AnalyticsHelper.logEvent(((BaseAppManagerActivity) context).getApplication(),
                  "init_app_v2", "success", NEW_VERSION_MANDATORY_EVENT.toString());
            }
            postEvent(NEW_VERSION_MANDATORY_EVENT, initState.mandatoryMessage, serverAllowed);
            needsRetry = true;
         }
         else
         {
            if (context instanceof BaseAppManagerActivity)
            {
               AnalyticsHelper.logEvent(((BaseAppManagerActivity) context).getApplication(),
                  "init_app_v2", "success", NEW_VERSION_OPTIONAL_EVENT.toString());
            }
            // show the optional popup only when allowed
            if (AppInfoPrefs.shouldShowOptionalPopup(context, initState.optionalDetail))
            {
               postEvent(NEW_VERSION_OPTIONAL_EVENT, initState.optionalMessage, serverAllowed);
               needsRetry = true;
            }
         }
      }
      else
      {
         AppInfoPrefs.setApplicationBlocked(context, false);
         if (context instanceof BaseAppManagerActivity)
         {
            AnalyticsHelper.logEvent(((BaseAppManagerActivity) context).getApplication(),
               "init_app_v2", "success", null);
         }
         wakeUp();
      }
   }

   /**
    * Builds a new result from initDone on each call; ERROR before action has completed or after a
    * failed run.
    */
   public ModuleResult getResult()
   {
      if (initDone)
      {
         return new ModuleResult(ModuleResult.ResultCode.OK);
      }
      else
      {
         return new ModuleResult(ModuleResult.ResultCode.ERROR);
      }
   }

   /**
    * Opens upgradeUrl in whichever activity handles ACTION_VIEW; any exception from parsing or
    * starting it is swallowed, and the check then ends negatively.
    */
   void openUpdateUrl()
   {
      try
      {
         Uri uri = Uri.parse(initState.upgradeUrl);
         Intent intent = new Intent(Intent.ACTION_VIEW, uri);
         context.startActivity(intent);
      }
      catch (Exception e)
      {
      }
      finishNegative();
   }

   void finishNegative()
   {
      // Listeners of CHECK_NEGATIVE_EVENT receive no data.
      postEvent(CHECK_NEGATIVE_EVENT, (Object[]) null);
   }
}
