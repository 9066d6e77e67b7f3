/*
 * Plain holder of launch flags and a SIM card id; the constructor clears all three flags and
 * leaves simCardId null.
 */
package com.welvelia.android.appmanager2;

/**
 * Store the initialisation state.
 * 
 */
public class AppStatus
{
   public boolean  firstLaunch;
   public boolean  launched;
   public boolean  isUpdated;
   public String   simCardId;
   
   /**
    * Default constructor.
    */
   public AppStatus()
   {
      firstLaunch = false;
      launched = false;
      isUpdated = false;
   }

   @Override
   public String toString()
   {
      return "";
   }
}
