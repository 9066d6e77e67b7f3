package com.welvelia.android.lib.log;

import timber.log.Timber;

/**
 * Sends the app's tagged log lines (Timber) to android.util.Log. init() is called once the
 * first-launch wizard is enabled; later calls change nothing.
 */
public final class LogHelper {

    private static boolean initialized = false;

    private LogHelper() {
    }

    public static synchronized void init() {
        if (!initialized) {
            Timber.plant(new Timber.DebugTree());
            initialized = true;
        }
    }
}
