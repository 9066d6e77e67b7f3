package com.welvelia.android.tools.device;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Tells what kind of device the app runs on.
 */
public class DeviceUtils {

    /**
     * @param activity the activity whose screen is measured
     * @return 1 (tablet, naturally held in landscape) for a large or extra-large screen, 0
     *         (handheld, naturally held in portrait) otherwise
     */
    public static int getDeviceType(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
    }
}
