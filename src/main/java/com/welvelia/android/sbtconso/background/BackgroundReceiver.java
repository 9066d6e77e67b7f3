/*
 * Reuses the common background receiver unchanged, under this app's package.
 */
package com.welvelia.android.sbtconso.background;

public class BackgroundReceiver extends com.welvelia.android.common.background.BackgroundReceiver {
}
