package com.welvelia.android.util;

import android.app.Activity;
import android.view.Display;
import android.view.Surface;

import com.welvelia.android.tools.device.DeviceUtils;

public class DisplayUtils {

    @SuppressWarnings("unused")
    private static final String TAG = DisplayUtils.class.getSimpleName();

    // 0 while the orientation has not been computed yet
    protected static int orientation = 0;

    public static int getOrientation(Activity activity) {
        // Computed once per process from the first activity asked; later rotations do not change
        // it.
        if (orientation != 0) {
            return orientation;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            // Is the current screen in portrait mode (height is greater than width)
            boolean isPortrait = display.getHeight() >= display.getWidth();

            // Detect device type
            int type = DeviceUtils.getDeviceType(activity);
            // Device types 0 and 2 keep the detected orientation.
            boolean handheldOrPhone  = (type == 0 || type == 2);

            // Device types 0 and 2 keep the current orientation, others get the inverse one
            if (handheldOrPhone) {
                orientation = isPortrait ? Surface.ROTATION_90 : Surface.ROTATION_270;
            } else {
                orientation = isPortrait ? Surface.ROTATION_270 : Surface.ROTATION_90;
            }
            return orientation;
        }
    }

    /**
     * @param activity The activity which View is queried
     * @return True if view is portrait
     */
    public static boolean isPortrait(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Is the current screen in portrait mode (height is greater than width)
        return display.getHeight() >= display.getWidth();
    }
}
