/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast delivered here has no effect.
 */
package com.welvelia.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@Deprecated
public class OnAlarmForBackgroundManagementReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
