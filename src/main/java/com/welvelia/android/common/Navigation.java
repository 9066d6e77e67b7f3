package com.welvelia.android.common;

import android.os.Bundle;

/**
 * BaseApplication implements this by forwarding every call to getNavigation().
 */
public interface Navigation {

    public void openUrl(String aUrl);

    public void openUrlWithExtras(String aUrl, Bundle extras);

    /**
     * @return true if it was possible to go back
     */
    public boolean goBack();

    /**
     * Clears navigation history.
     */
    public void clearHistory();

}
