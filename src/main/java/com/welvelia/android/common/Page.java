/*
 * A page exposes one view, which BaseViewController.createView returns.
 */
package com.welvelia.android.common;

import android.view.View;

public interface Page {
    View getView();
}
