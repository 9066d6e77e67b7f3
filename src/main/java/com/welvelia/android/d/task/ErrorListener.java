/*
 * Single-method callback that receives a Throwable through onError for handling.
 */
package com.welvelia.android.d.task;

public interface ErrorListener {
    public void onError(Throwable error);
}
