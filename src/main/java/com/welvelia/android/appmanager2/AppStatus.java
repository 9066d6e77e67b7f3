package com.welvelia.android.appmanager2;

/**
 * Store the initialisation state.
 * 
 */
public class AppStatus
{
   public boolean  isActive;
   public boolean  isBlocked;
   public boolean  isUpdated;
   public String   message;
   
   /**
    * Default constructor.
    */
   public AppStatus()
   {
      isActive = false;
      isBlocked = false;
      isUpdated = false;
   }

   @Override
   public String toString()
   {
      // Always returns an empty string, whatever the field values.
      String str = "";
      return str;
   }
}
