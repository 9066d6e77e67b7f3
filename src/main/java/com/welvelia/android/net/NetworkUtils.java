/*
 * Gets the active network's info, waiting and retrying while the system reports none.
 */
package com.welvelia.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private final static String TAG = NetworkUtils.class.getSimpleName();

    public static NetworkInfo getNetworkInfo(Context context) throws NetworkRetryException {
        ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return getNetworkInfoWithRetry(conMan, 0);
    }

    public static NetworkInfo getNetworkInfo(ConnectivityManager conMan) throws NetworkRetryException {
        return getNetworkInfoWithRetry(conMan, 0);
    }

    /**
     * Retries recursively. Calls with counts 0 to 3 query up to four times with 3 s sleeps between
     * them, so failure comes after about 9 s, blocking the caller. An interrupt restores the flag
     * and the retries continue, but later sleeps then end at once.
     */
    private static NetworkInfo getNetworkInfoWithRetry(ConnectivityManager conMan, int retryCount) throws NetworkRetryException {
        NetworkInfo ni = conMan.getActiveNetworkInfo();

        if (ni == null) {
            if (retryCount > 2) {
                throw new NetworkRetryException("Max number of retry reach (2)");
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ni = getNetworkInfoWithRetry(conMan, ++retryCount);
        }

        return ni;
    }
}
