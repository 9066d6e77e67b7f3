package com.welvelia.android.common.controller.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.Page;
import com.welvelia.android.common.PageController;

/*** Common implementation for view controller, provides common features
 * such as page creation and error display.
 *
 */
public abstract class BaseViewController implements PageController {
    private static final String TAG = BaseViewController.class.getSimpleName();

    protected final BaseApplication application;
    protected final Activity activity;
    /** The activity the pages are shown in and titled by; the same as activity. */
    protected final Activity hostActivity;
    protected final ActivityHost parent;

    // Page
    protected Page page;

    /***
     * Common constructor
     * @param aParent The activity hosting page calls. Must not be null
     * @param aArguments The initial arguments.
     */
    public BaseViewController(ActivityHost aParent, Bundle aArguments) {
        // aParent must not be null. The cast requires the application to extend BaseApplication.
        parent = aParent;
        activity = aParent.getActivity();
        hostActivity = activity;
        application = (BaseApplication) activity.getApplication();

        // Runs before subclass field initializers, so overrides must not rely on them.
        init(aArguments);
    }

    /**
     * getInt yields 0 for a missing key, so an error shows only with a nonzero id whose view id
     * key equals pageId.
     */
    private boolean handleError(String pageId, Bundle pageParameters) {
        if (pageParameters != null) {
            int error = pageParameters.getInt("application.errorid.key");

            if (error != 0 && matchesViewId(pageId, pageParameters)) {
                String errorCode = pageParameters.getString("application.errorcode.key");
                String errorMsg = pageParameters.getString("application.errormsg.key");
                parent.showError(error, errorCode, errorMsg);
                return true;
            }
        }
        return false;
    }

    @Override
    public final View createView(String pageId, Bundle pageParameters) {
        // When an error is shown, page is not replaced, so the previous page's view, or null, is
        // returned.
        if (!handleError(pageId, pageParameters)) {
            page = createPage(pageId, pageParameters);
        }
        return page != null ? page.getView() : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig, boolean notRestarted) {
        // Do nothing
    }

    public void init(Bundle args) {
        // Do nothing
    }

    /**
     * Creates the page instance for the given view ID.
     *
     * @param viewId The view ID of the page
     * @param pageParameters Parameters used to load the page.
     * @return The created page
     */
    public abstract Page createPage(String viewId, Bundle pageParameters);

    /**
     * Same as calling {@link #onLoad(String)} with null;
     */
    @Override
    public void onResume() {
        // Every resume reports a null view id.
        onLoad(null);
    }

    @Override
    public void onPause() {
        // Do nothing
    }

    /**
     * Simple check to see if page matches its id
     * @param ref Shouldn't be null
     * @param pageParameters The page parameters
     * @return true if the view ID of the parameters equals ref
     */
    public boolean matchesViewId(String ref, Bundle pageParameters) {
        // ref must not be null; a missing view id key gives false.
        return ref.equals(pageParameters.getString("application.viewid.key"));
    }

    @Override
    public void onDestroy() {
        // Do nothing
    }

}
