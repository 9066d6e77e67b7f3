package com.welvelia.android.lib.log;

import android.util.Log;

/**
 * Sends the app's tagged log lines (a.a.a_2) to android.util.Log. init() is called once the
 * first-launch wizard is enabled; later calls change nothing.
 */
public final class LogHelper {

    private static boolean initialized = false;

    private LogHelper() {
    }

    public static synchronized void init() {
        if (!initialized) {
            a.a.a_2.a(new a.a.a_2.a_3() {
                @Override
                protected void a(int priority, String tag, String message, Throwable t) {
                    Log.println(priority, tag == null ? "app" : tag,
                            t == null ? message : message + '\n' + Log.getStackTraceString(t));
                }
            });
            initialized = true;
        }
    }
}
