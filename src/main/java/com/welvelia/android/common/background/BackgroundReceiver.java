/*
 * Hands each received broadcast to BackgroundService.redirectIntent, which clears its component
 * and starts it as a service.
 */
package com.welvelia.android.common.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundService.redirectIntent(context, intent);
    }
}
