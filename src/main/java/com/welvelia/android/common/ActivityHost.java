package com.welvelia.android.common;

import android.app.Activity;

public interface ActivityHost {

    /**
     * Show error.
     * @param errorId id of the error
     * @param errorCode code of the error
     * @param errorMsg message of the error
     */
    void showError(int errorId, String errorCode, String errorMsg);

    /**
     * BaseViewController reads this once, in its constructor, to reach the application.
     */
    Activity getActivity();
}
