package com.welvelia.android.common.controller.view;

import android.net.Uri;

import com.welvelia.android.common.PageController;

import java.util.HashMap;

/*** Registers page controllers according to their view IDs.
 *
 */
public class  ViewRegistry extends HashMap<String, PageController> {

    static final String KEY = null;

    /**
     * Find a view for the given url using a path traversal mechanism.
     *
     * @param key The view ID
     * @return The controller registered for the view ID or one of its parent paths, or null
     */
    public PageController findView(Object key) {
        // Falls back to parent paths: "a/b/c" not found tries "a/b", then "a"; keys shorter than 2
        // characters or without a slash stop the search.
        PageController result = null;
        if (key instanceof String) {
            String searchedView = (String) key;
            result = super.get(searchedView);
            if (result == null && searchedView != null && searchedView.length() >= 2 && searchedView.indexOf('/') >= 0) {
                // Retry with the last path segment removed
                Uri uri = Uri.parse(searchedView);
                String segment = uri.getLastPathSegment();
                result = findView(searchedView.substring(0, searchedView.length() - segment.length() - 1));
            }
        }
        return result;
    }

    public void resumeAll() {
        // A controller registered under several ids is resumed once per id.
        for (PageController mvc : values()) {
            mvc.onResume();
        }
    }

    /***
     * Register the given controllers under each of their view IDs.
     *
     * @param controllers The controllers to register.
     */
    public void register(PageController... controllers) {
        // Register all view names
        for (PageController controller : controllers) {
            String[] names = controller.getViewIds();
            for (String name : names) {
                // A later controller with the same view id replaces the earlier one.
                put(name, controller);
            }
        }
    }

    @Override
    public PageController get(Object key) {
        // Only get applies the parent-path fallback; containsKey and other map methods still use
        // exact keys.
        return findView(key);
    }
}
