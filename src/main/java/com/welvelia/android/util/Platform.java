package com.welvelia.android.util;

import android.os.Build;

/**
 * Facts about the platform the app runs on.
 */
public class Platform {

    /**
     * @return the SDK level of the running system
     */
    public static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
