package com.welvelia.android.appmanager2;

import android.content.Context;

import com.welvelia.android.applicationmanager.registration.AppInfoPrefs;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;

/**
 * InitialCheckModule class.
 * Reads the stored application state before the other initialization modules run.
 * 
 */
public class InitialCheckModule extends Module
{
   /** The log tag. */
   private final static String TAG = "[AppMgrModule " + InitialCheckModule.class.getSimpleName() + "]";
   
   /** The Context. */
   protected Context           context;

   private AppStatus           initState;
   
   protected boolean           skipCheck;
   
   /**
    * Instantiates a new initial check module.
    * @param context the context
    * @param name the name
    * @param skipCheck disable the server check once the application has been launched
    */
   public InitialCheckModule (Context context, String name, boolean skipCheck)
   {
      super (ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE, 1, name);

      this.context = context;
      this.skipCheck = skipCheck;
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
      // action() must run before getState or isEnabled. Until then initState is null.
      initState = AppInfoPrefs.getSimInfo(context);
      // With skipCheck set, a previously launched app is marked inactive. CompatibilityModule
      // reads this as serverAllowed = false.
      if (skipCheck && AppInfoPrefs.isLaunched(context))
      {
         initState.firstLaunch = false;
      }
   }

   @Override
   public void complete()
   {
      
   }
   
   /**
    * Always OK, so CompatibilityModule always takes serverAllowed from isEnabled().
    */
   public ModuleResult getResult ()
   {
      return new ModuleResult(ModuleResult.ResultCode.OK);
   }

   public AppStatus getState()
   {
      return initState;
   }
   
   public boolean isEnabled()
   {
      return initState.firstLaunch;
   }
}
