package com.welvelia.android.d.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvelia.android.storage.dirs.PrefsEditorCompat;

/**
 * AIRPLANE_MODE_ON in Settings.System, NetworkInfo and getNetworkInfo(int) are deprecated APIs.
 */
@SuppressWarnings("deprecation")
public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    public enum DisconnectResult {
        /** La connectivité était deja déconnectée */
        ALREADY_DISCONNECT,
        /** Nous avons réussi à déconnecter avec succès */
        DISCONNECTED,
        /** Impossible de déconnecter */
        UNABLE_TO_DISCONNECT,
        /** Une exception rencontrée */
        EXCEPTION;
    }

    /**
     * The last Context seen. The three managers below belong to it and are dropped by
     * updateContext when another Context is passed.
     */
    private static Context appContext = null;

    private static ConnectivityManager connectivityManager = null;
    private static TelephonyManager telephonyManager = null;
    private static WifiManager wifiManager = null;

    // Point d'entrée pour le débogage du type de réseau ; ne fait rien.
    private static void checkNetworkType(int dbgNetType) {
        switch (dbgNetType) {
        default:
            break;
        }
    }

    /**
     * Est ce que le téléphone est en itinérance (roaming) sur le réseau mobile.
     *
     * @param ctx
     *            The application's environment.
     *
     * @return true if roaming, false otherwise.
     */
    public static boolean isRoaming(Context ctx) {
        TelephonyManager tm = getTelephonyManager(ctx);
        // A missing TelephonyManager counts as not roaming.
        return tm == null ? false : tm.isNetworkRoaming();
    }

    /**
     * Indique si le code opérateur de la carte SIM contient la valeur donnée
     *
     * @return true si le code opérateur contient operatorCode
     */
    public static boolean simOperatorContains(Context ctx, String operatorCode) {
        // getSimOperator returns "00000" when no code is usable, so a search text such as "000"
        // also matches a SIM that is not ready.
        String str = getSimOperator(ctx);
        return str == null ? false : str.contains(operatorCode);
    }

    /**
     * Indique si le réseau mobile est connecté.
     *
     * @param ctx
     *            The application's environment.
     * @param cellularOnly
     *            à true, le wifi doit aussi être désactivé
     *
     * @return true if connected, false otherwise.
     */
    public static boolean isNetworkConnected(Context ctx, boolean cellularOnly) {
        NetworkInfo info = getMobileNetworkInfo(ctx);
        if (info == null)
            return false;
        // With cellularOnly, wifi that is merely enabled, even if not connected, makes the result
        // false.
        if (cellularOnly)
            return info.isConnected() && !isWifiEnabled(ctx);
        return info.isConnected();
    }

    /**
     * Vérifie si la connectivité de l'équipement correspond a un ou plusieurs cas de figures autorisés.
     * @param ctx          context
     * @param allowGprs         à true accepte GPRS
     * @param allowEdge         à true accepte EDGE
     * @param allowUmts         à true accepte UMTS et LTE
     * @param allowWifi         à true accepte le wifi
     * @param allowEthernet     à true accepte l'ethernet
     * @return true si une des connectivités est autorisée.
     */
    public static boolean isNetworkUsable(Context ctx, boolean allowGprs, boolean allowEdge,
                                          boolean allowUmts, boolean allowWifi, boolean allowEthernet) {
        // allowUmts vaut aussi pour le LTE
        return checkNetworkAccess(ctx, allowGprs, allowEdge, allowUmts, allowUmts, allowWifi, allowEthernet);
    }

    /**
     * 
     * @param ctx              context
     * @param allowGprs         à true accepte GPRS
     * @param allowEdge         à true accepte EDGE
     * @param allowUmts         à true accepte UMTS
     * @param allowLte          à true accepte LTE
     * @param allowWifi         à true accepte le wifi
     * @param allowEthernet     à true accepte l'ethernet
     * @return true si la connectivité de l'équipement correspond a au moins un cas de figures autorisé.
     * false sinon
     */
    public static boolean checkNetworkAccess(Context ctx, boolean allowGprs, boolean allowEdge, boolean allowUmts, boolean allowLte, boolean allowWifi, boolean allowEthernet) {
        // Order is ethernet, then wifi, then mobile. The first accepted connection returns true.
        if (allowEthernet && isEthernetConnected(ctx))
            return true;

        if (allowWifi && isWifiConnected(ctx))
            return true;

        if ((allowUmts || allowEdge || allowGprs || allowLte) && isNetworkConnected(ctx, false)) {
            // Ok, so what access do we get?
            TelephonyManager tm = getTelephonyManager(ctx);
            if (tm == null)
                return false;
            int netType = tm.getNetworkType();
            checkNetworkType(netType);
            // This relies on the numeric order of the TelephonyManager constants. With only
            // allowEdge, EDGE (2) and UMTS (3) pass but GPRS (1) does not. NETWORK_TYPE_UNKNOWN
            // (0) passes only through allowUmts.
            if((allowGprs && netType >= TelephonyManager.NETWORK_TYPE_GPRS)
                || (allowEdge && netType >= TelephonyManager.NETWORK_TYPE_EDGE)
                || (allowUmts && (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN
                        || netType >= TelephonyManager.NETWORK_TYPE_UMTS))
                || (allowLte && netType >= TelephonyManager.NETWORK_TYPE_LTE)
                ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context
     * @return true si le mode avion est activé
     */
    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting defaults to 0, so it reads as off.
        int airplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        return airplaneMode == 1;
    }
    
    /**
     * Indique si les données sont autorisées en roaming.
     * 0 = Données en itinerance desactivées
     * 1 = Données en itinerance activées
     * Si la valeur n'est pas definie, les données sont considérées comme autorisées.
     */
    public static boolean isDataRoamingAllowed(Context context) {
        String dataRoaming = Settings.Secure.getString(context.getContentResolver(), "data_roaming");
        // An absent value or "1" means allowed. "0" or any other string means not allowed.
        return(dataRoaming == null || dataRoaming.equalsIgnoreCase("1"));
    }

    /**
     * @return true if simOperator contains '20810' in ctx
     */
    public static boolean isSimOperator20810(Context ctx) {
        return simOperatorContains(ctx, "20810");
    }

    /**
     * @return true if simOperator contains '64710' in ctx
     */
    public static boolean isSimOperator64710(Context ctx) {
        return simOperatorContains(ctx, "64710");
    }

    /**
     * Get the sim operator code
     *
     * @return operator code, "00000" if the sim card is not ready
     */
    public static String getSimOperator(Context context) {
        // This bypasses the cached managers and updateContext. A null context fails here on the
        // getSystemService call.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "00000";
        }
        String simOperator = tm.getSimOperator();
        // "00000" stands for "no usable code": the SIM is not ready, or the code is null or empty.
        // The method never returns null.
        if(tm.getSimState() != TelephonyManager.SIM_STATE_READY)
            simOperator = "00000";
        else
	        if(simOperator == null || simOperator.length() == 0)
	        	simOperator = "00000";
        return simOperator;
    }

    /**
     * Get the current sim card code and save it, or the saved one if none
     *
     * @return sim card code
     */
    public static String getSavedSimCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences("network", Context.MODE_PRIVATE);
        // Falls back to "00000" when nothing has been saved yet.
        String code = sp.getString("simcode", "00000");
        // Any failure while reading or saving leaves the value already read from the preferences.
        try
        {
            String simOperator = getSimOperator(context);
            // Only a real code overwrites the saved one, so without a ready SIM the last saved
            // code is returned.
            if(simOperator != null && simOperator.length() > 0 && !simOperator.equals("00000"))
            {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("simcode", simOperator);
                PrefsEditorCompat.applyEditor(editor);
                code = simOperator;
            }
        }
        catch(Throwable e)
        {
        }
        return code;
    }

    /**
     * @return true if wifi is enabled
     */
    public static boolean isWifiEnabled(Context ctx) {
        WifiManager wm = getWifiManager(ctx);
        return wm == null ? false : wm.isWifiEnabled();
    }

    /**
     * @return true if wifi is connected
     */
    public static boolean isWifiConnected(Context ctx) {
        NetworkInfo info = getWifiNetworkInfo(ctx);
        return info == null ? false : info.isConnected();
    }

    /**
     * Désactive le wifi
     * @return true if wifi is disabled, false otherwise
     */
    public static boolean disableWifi(Context ctx) {
        // This disables wifi. When wifi is on, it blocks the caller for about 5 seconds.
        DisconnectResult result = disconnectWifi(ctx);
        switch (result) {
        case EXCEPTION:
        case UNABLE_TO_DISCONNECT:
            // Nous n'avons pas pu deconnecter pour une raison ou pour une autre
            // nous retournerons donc false
            return false;
        case ALREADY_DISCONNECT:
        case DISCONNECTED:
            return true;
        default:
            return false;
        }
    }

    /**
     * @return DisconnectResult
     */
    public static DisconnectResult disconnectWifi(Context ctx) {
        try {
            WifiManager wm = getWifiManager(ctx);
            // A missing WifiManager is reported as EXCEPTION, so callers treat it as a failure.
            if (wm == null)
                return DisconnectResult.EXCEPTION;
            if (wm.isWifiEnabled()) {
                // On essaie de forcer la deconnexion,
                // Au cas où ca serait pas suffisant
                if(wm.disconnect());
                    wm.setWifiEnabled(false);
                // The state change is asynchronous. Waiting 5 s gives it time before isWifiEnabled
                // is checked again.
                Thread.sleep(5000);
                if (wm.isWifiEnabled())
                    return DisconnectResult.UNABLE_TO_DISCONNECT;
                return DisconnectResult.DISCONNECTED;
            }
            return DisconnectResult.ALREADY_DISCONNECT;
        } catch (Exception e) {
            // This also covers an interrupted sleep, whose interrupt is kept for the caller.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            return DisconnectResult.EXCEPTION;
        } 
    }

    /**
     * @return true if wifi enabling or reconnection was requested successfully, false otherwise
     */
    public static boolean reconnectWifi(Context ctx) {
        try {
            WifiManager wm = getWifiManager(ctx);
            if (wm == null)
                return false;
            // When wifi is off, the only action is to request enabling it. The result tells
            // whether the request was accepted, not whether a network was joined.
            if (!wm.isWifiEnabled())
                return wm.setWifiEnabled(true);
            return wm.reconnect();
        } catch (Exception e) {
        } 
        return false;
    }

    /**
     * @return true if ethernet is connected, false otherwise
     */
    public static boolean isEthernetConnected(Context ctx) {
        NetworkInfo info = getEthernetNetworkInfo(ctx);
        return info == null ? false : info.isConnected();
    }

    /**
     * Each manager is cached for a single Context instance. Alternating between two contexts
     * fetches the system services again on every call.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        updateContext(context);
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        updateContext(context);
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager;
    }

    private static WifiManager getWifiManager(Context context) {
        updateContext(context);
        if (wifiManager == null)
            wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager;
    }

    private static NetworkInfo getMobileNetworkInfo(Context ctx) {
        updateContext(ctx);
        ConnectivityManager cm = getConnectivityManager(ctx);
        return cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    private static NetworkInfo getWifiNetworkInfo(Context context) {
        updateContext(context);
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        return connectivityManager == null ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo getEthernetNetworkInfo(Context context) {
        updateContext(context);
        ConnectivityManager connectivityManager = getConnectivityManager(context);
        return connectivityManager == null ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
    }

    private static void updateContext(Context ctx) {
        // A null context always throws here, before any service lookup.
        if (ctx == null)
            throw new NullPointerException("Null context parameter");
        if (appContext != ctx) {
            appContext = ctx;
            connectivityManager = null;
            telephonyManager = null;
            wifiManager = null;
        }
    }
}
