package com.welvelia.android.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

/**
 * Page controller, handling lifecycle and actions on Pages.
 */
public interface PageController {

    /**
     * Obtain the view IDs associated to the page that this controller manages.
     * @return The list of view IDS.
     */
    String[] getViewIds();

    /**
     * Creates a view for the given view ID.
     * @param aViewId A view ID for which to create the view.
     * @param aParameter Parameters used to load the view.
     * @return The created view or null.
     */
    View createView(String aViewId, Bundle aParameter);

    /**
     * Called when the controlled page becomes visible.
     */
    void onResume();

    /**
     * Called when the controlled page is made hidden.
     */
    void onPause();

    /**
     * Called when the controlled page is destroyed.
     */
    void onDestroy();

    /**
     * Invoked when the page is loaded.
     */
    void onLoad(String viewId);


    /***
     * Invoked when configuration of view is changed.
     */
    void onConfigurationChanged(Configuration newConfig, boolean notRestarted);
}
