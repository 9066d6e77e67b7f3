/*
 * Builds the list of applications offered by the app manager and posts it to listeners as
 * ADD_APPLICATIONS_EVENT. action first replays the list cached in shared preferences. It then asks
 * configProvider for fresh data and turns either a V1 product map (buildAppListFromMap) or a V2
 * product list (buildAppList) into a sorted AppEntry list. Icons come from the private files
 * directory through loadIcon; when any icon fell back to the platform default, a second pass
 * downloads icons and the list is posted again. A non-empty final list replaces the cache, and the
 * module only runs after CompatibilityModule reports OK.
 */
package com.welvelia.android.appmanager2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.welvelia.android.init.AppInitializer;
import com.welvelia.android.model.ProductCatalog;
import com.welvelia.android.model.SearchResult;
import com.welvelia.android.app.model.AppEntry;
import com.welvelia.android.app.module.AppManagerInfo;
import com.welvelia.android.app.module.Module;
import com.welvelia.android.app.module.ModuleEvent;
import com.welvelia.android.app.module.ModuleException;
import com.welvelia.android.app.module.ModuleResult;
import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.util.graphics.BitmapUtils;
import com.welvelia.android.storage.dirs.PrefsEditorCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * AppsModule class.
 * Module in charge of managing applications.
 */
public class AppsModule extends Module
{
   /** The log tag. */
   private final static String      TAG            = "[AppMgrModule " + AppsModule.class.getSimpleName() + "]";

   /**
    * When true, buildAppList drops any product whose price string contains "_excluded_". Being
    * static, the value is shared by every instance.
    */
   private static boolean           filterExcluded = true;

   /** The Constant ADD_APPLICATIONS_EVENT. */
   public static final ModuleEvent  ADD_APPLICATIONS_EVENT = new ModuleEvent("ADD_APPLICATIONS");

   /** The Context. */
   protected Context                context;

   /** The shared preferences. */
   private SharedPreferences        prefs;

   /**
    * Used by loadIcon for bitmap downloads and also handed to configProvider.initialize in action.
    */
   private final NetworkHelper      iconLoader;

   /**
    * Source of the server configuration; action calls its initialize before reading getAppsByName
    * (V1) or getConfig().products (V2).
    */
   private AppInitializer           configProvider;

   /**
    * Set by loadIcon whenever it returns the platform default icon; action reads it after the
    * first build to decide whether to run the icon download pass.
    */
   private boolean                  usingDefaultIcon        = false;

   /**
    * Written to false when the provider has no products, and to true at the end of action.
    */
   private boolean                  initialized             = false;

   /**
    * Instantiates a new apps module.
    * @param context the context
    * @param name the name
    * @param configProvider the provider of the application configuration
    */
   public AppsModule(Context context, String name, AppInitializer configProvider)
   {
      super (ModuleId.APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE, 1, name);

      this.context = context;
      this.iconLoader = new NetworkHelper(this.context);
      this.configProvider = configProvider;

      // Cache of the app list, one string per app name: saveApps writes each entry with
      // AppEntry.toCsv and action reads it back with AppEntry.fromCsv. MODE_PRIVATE limits the
      // file to this application.
      prefs = context.getSharedPreferences("com.welvelia.android.applicationmanager.applicationdatatask", Context.MODE_PRIVATE);
   }

   /**
    * Load the icon into a drawable.
    * 
    * @param iconfile icon file name
    * @param url url for the icon, or null.
    * @return the drawable icon.
    */
   private Drawable loadIcon(String iconfile, String url)
   {
      // Stays null unless a load succeeds; the finally block keys off null to substitute the
      // platform default icon.
      Drawable drawable = null;
      String path = this.getIconPath(iconfile);
      try
      {
         // default.png is the name fileNameFromUrl gives for a null or malformed URL, so it is
         // treated like a missing file. Example: with url null and no cached file, nothing is
         // downloaded, drawable stays null and the finally block supplies the default.
         if (path.endsWith("default.png") || !new File(path).exists())
         {
            if (url != null)
            {
               Bitmap bitmap = iconLoader.downloadBitmap(url, 0, 0);
               if (bitmap != null)
               {
                  // The bitmap is scaled before it is saved, so the cached file and the returned
                  // drawable have the same size.
                  Bitmap resized = BitmapUtils.scaleBitmap(context.getResources(), bitmap);
                  // Saving under iconfile lets later calls load it from disk through the else
                  // branch. If saving throws, drawable is still null and the default icon is used.
                  this.saveBitmap(iconfile, resized);
                  drawable = BitmapUtils.toDrawable(context.getResources(), resized);
               }
            }
         }
         else
         {
            drawable = BitmapUtils.loadDrawable(context.getResources(), path);
         }
         if (drawable != null)
         {
            return drawable;
         }
      }
      catch (Exception e)
      {
         // can not load the icon, we'll take a default one later on.
      }
      finally
      {
         // Runs after both the return above and the catch, but only acts when no icon was
         // obtained; this is also where usingDefaultIcon is raised for the second pass in action.
         if (drawable == null)
         {
            usingDefaultIcon = true;
            drawable = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            String iconDefault = getIconPath("default.png");
            // Writes the platform icon to default.png once, so entries whose icon path ends in
            // default.png point at a real file; a failed write is ignored.
            if (!new File(iconDefault).exists())
            {
               Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.sym_def_app_icon);
               try
               {
                  saveBitmap("default.png", bitmap);
               }
               catch (Exception ignored)
               {}
            }
         }
      }
      return drawable;
   }

   /**
    * Retrieves the filename from an URL.
    * 
    * @param url the URL, or null
    * @return the last path segment of the URL, or "default.png"
    */
   private String fileNameFromUrl(String url)
   {
      // Fallback for a null or malformed URL; loadIcon treats this name as not yet cached.
      String fileName = "default.png";

      if (url != null)
      {
         URL icon_url;
         try
         {
            icon_url = new URL(url);
            String[] segments = icon_url.getFile().split("/");
            fileName = segments[segments.length - 1];
         }
         catch (MalformedURLException e)
         {
            // bad fallback don't care
         }
      }

      return fileName;
   }

   /**
    * Second pass that downloads icons, using each entry's description as the icon URL. A null or
    * empty list is returned as given.
    */
   private ArrayList<AppEntry> fillIcons(Context context, ArrayList<AppEntry> appList)
   {
      if (appList == null || appList.size() == 0)
      {
         return appList;
      }

      // Replaces the icon of every entry, not only the defaulted ones; entries whose file is
      // already cached are simply reloaded from disk by loadIcon.
      for (int i = 0; i < appList.size(); i++)
      {
         AppEntry appEntry = appList.get(i);
         String fileName = fileNameFromUrl(appEntry.getDescription());
         appEntry.setIcon(loadIcon(fileName, appEntry.getDescription()));
      }

      return appList;
   }

   /**
    * Converts V2 search products into entries, skipping this application's own package and, while
    * filterExcluded is set, excluded products. Icons are only read from disk here (url null), so
    * any missing icon becomes the default and sets usingDefaultIcon. Returns null only for a null
    * product list.
    */
   private ArrayList<AppEntry> buildAppList(Context context, List<SearchResult.Product> products)
   {
      ArrayList<AppEntry> appList = null;

      if (products != null)
      {
         String selfPackagename = context.getPackageName();
         appList = new ArrayList<AppEntry>();
         for (SearchResult.Product product : products)
         {
            String packagename = product.code;

            // don't manage ourself & excluded products if flag is set.
            if (!selfPackagename.equals(packagename) && (!filterExcluded || !product.price.contains("_excluded_")))
            {
               String name = product.name;
               String price = product.price;
               String currency = product.currency;
               String brand = product.brand; // icon

               // Cuts the price at the first "?" and writes the result back into the product, e.g.
               // "2.0?x" becomes "2.0"; a price without "?" is kept as is.
               int pos = price.indexOf("?");
               if (pos != -1)
               {
                  price = price.substring(0, pos);
                  product.price = price;
               }

               String fileName = fileNameFromUrl(brand);
               Drawable d = loadIcon(fileName, null);

               // create entry
               String link = (product.url != null) ? product.url : packagename;
               AppEntry appEntry = new AppEntry(link, packagename, product.type, product.description,
                  d, getIconPath(fileName), product.id, name, product.rank, price, currency, brand);

               appList.add(appEntry);
            }
         }
      }
      return appList;
   }

   /**
    * Converts the V1 product map into entries. Products whose section description equals "true" in
    * any case are skipped before the self check, and every entry gets the fixed price string
    * "0.0.0". Returns null only for a null map.
    */
   private ArrayList<AppEntry> buildAppListFromMap(Context context, Map<String, ProductCatalog> products)
   {
      ArrayList<AppEntry> appList = null;

      if (products != null)
      {
         String selfPackagename = context.getPackageName();
         appList = new ArrayList<AppEntry>();
         for (Map.Entry<String, ProductCatalog> e : products.entrySet())
         {
            String id = e.getKey();
            ProductCatalog product = e.getValue();
            String packagename = product.header.title;
            String link = product.section.link;
            if ("true".equalsIgnoreCase(product.section.description))
            {
               continue;
            }

            // don't manage ourself.
            if (!selfPackagename.equals(packagename))
            {
               String price = "0.0.0";
               String brand = product.header.badge; // icon

               String fileName = fileNameFromUrl(brand);
               Drawable d = loadIcon(fileName, null);

               // Add APK info
               String subtitle = product.header.subtitle;
               // A non-null subtitle replaces the map key as the first AppEntry argument.
               if (subtitle != null)
               {
                  id = subtitle;
               }
               // create entry
               AppEntry appEntry = new AppEntry(id, packagename, price, "NA",
                  d, getIconPath(fileName), link, null, product.selectedIndex, // ranking
                  product.header.caption, product.header.tag, brand);

               appList.add(appEntry);
            }
         }
      }
      return appList;
   }

   /**
    * Save a list of apps in the App Manager cache.
    * 
    * @param appList list to save
    */
   private void saveApps(ArrayList<AppEntry> appList)
   {
      // An empty or null list leaves the previous cache intact, so a failed refresh keeps the last
      // good list.
      if (appList != null && appList.size() != 0)
      {
         SharedPreferences.Editor editor = prefs.edit();
         // Clearing first removes apps no longer in the list. Entries sharing a name overwrite
         // each other, so only the last one with a given name is kept.
         editor.clear();
         for (int i = 0; i < appList.size(); i++)
         {
            AppEntry app = appList.get(i);
            editor.putString(app.getName(), app.toCsv());
         }
         PrefsEditorCompat.applyEditor(editor);
      }
   }

   /**
    * Saves the bitmap in the file storage.
    * 
    * @param file_name file name
    * @param bmp bitmap
    * @return true, if successful
    * @throws Exception
    */
   private boolean saveBitmap(String file_name, Bitmap bmp) throws Exception
   {
      FileOutputStream out = null;
      try
      {
         // openFileOutput writes into getFilesDir(), the directory getIconPath builds paths in,
         // which is how loadIcon later finds saved icons. PNG ignores the quality value of 100.
         out = context.openFileOutput(file_name, Context.MODE_PRIVATE);
         bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      catch (FileNotFoundException ex)
      {
         throw ex;
      }
      catch (Exception e)
      {
         throw e;
      }
      finally
      {
         // Close failures are swallowed; compress and open failures reach the caller.
         if (out != null)
         {
            try
            {
               out.close();
            }
            catch (IOException e)
            {
            }
         }
      }
      return true;
   }

   /**
    * Gets the icon path.
    * 
    * @param img_file the img_file
    * @return the icon path
    */
   private String getIconPath(String img_file)
   {
      return context.getFilesDir() + "/" + img_file;
   }

   @Override
   public boolean checkPrecondition() throws ModuleException
   {
      // This module runs only after CompatibilityModule set initDone, because its getResult
      // reports OK only then.
      CompatibilityModule compatibilityModule =
         (CompatibilityModule) super.getManager().getModule(CompatibilityModule.class);
      if (compatibilityModule.getResult().getCode() == ModuleResult.ResultCode.OK)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   @Override
   public void init()
   {

   }

   @Override
   public void action()
   {
      // Each cached value is one AppEntry in CSV form; unreadable values are skipped one by one,
      // so a bad entry does not drop the rest.
      Map<String, ?> appEntryMap = prefs.getAll();
      ArrayList<AppEntry> appList = new ArrayList<AppEntry>();

      if (!appEntryMap.isEmpty())
      {
         Collection<?> entries = appEntryMap.values();
         for (Object object : entries)
         {
            try
            {
               AppEntry app = AppEntry.fromCsv(context, String.valueOf(object));
               if (app != null)
               {
                  appList.add(app);
               }
            }
            catch (Exception ex)
            {
               // skip entries that cannot be read
            }
         }
         // Post the cached list from the last run. The fresh list is posted afterwards.
         if (!appList.isEmpty())
         {
            // Sorting relies on the natural order of AppEntry. The cached list is posted before
            // the network call so listeners get entries at once, then cleared so it is neither
            // re-saved nor mixed with fresh data.
            Collections.sort(appList);
            postEvent(ADD_APPLICATIONS_EVENT, appList.toArray(new AppEntry[0]));
            appList.clear();
         }
      }
      // compute apps
      boolean success = configProvider.initialize(context, iconLoader);

      // On failure appList is still the emptied list, so nothing is posted, the icon pass is
      // skipped and saveApps leaves the old cache in place.
      if (success)
      {
         // Only one of the two formats is built; if the init type is neither, appList stays empty.
         if (configProvider.getInitType() == AppManagerInfo.InitAppVersion.INIT_APP_V1)
         {
            Map<String, ProductCatalog> products = configProvider.getAppsByName();
            if (products == null)
            {
               this.initialized = false;
            }
            else
            {
               appList = buildAppListFromMap(context, products);
            }
         }
         else if (configProvider.getInitType() == AppManagerInfo.InitAppVersion.INIT_APP_V2)
         {
            List<SearchResult.Product> products = configProvider.getConfig().products;
            if (products == null)
            {
               this.initialized = false;
            }
            else
            {
               appList = buildAppList(context, products);
            }
         }
         // Fresh entries follow the cached ones as another ADD_APPLICATIONS_EVENT.
         if (!appList.isEmpty())
         {
            // post results
            Collections.sort(appList);
            postEvent(ADD_APPLICATIONS_EVENT, appList.toArray(new AppEntry[0]));
         }
      }
      // if icons were missing / not downloaded, compute again
      if (success && usingDefaultIcon)
      {
         // Both branches retry every icon with its download URL through fillIcons; the list is
         // then posted again with the new icons.
         if (configProvider.getInitType() == AppManagerInfo.InitAppVersion.INIT_APP_V1)
         {
            appList = fillIcons(context, appList);
         }
         else if (configProvider.getInitType() == AppManagerInfo.InitAppVersion.INIT_APP_V2)
         {
            appList = fillIcons(context, appList);
         }

         if (!appList.isEmpty())
         {
            Collections.sort(appList);
            postEvent(ADD_APPLICATIONS_EVENT, appList.toArray(new AppEntry[0]));
         }
      }
      // persist into cache
      saveApps(appList);
      this.initialized = true;

   }

   @Override
   public void complete()
   {}
}
