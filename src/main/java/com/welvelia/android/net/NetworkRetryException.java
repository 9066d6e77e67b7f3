/*
 * Checked exception raised when network information could not be obtained after retrying.
 */
package com.welvelia.android.net;

public class NetworkRetryException extends Exception {

    public NetworkRetryException(String detailMessage) {
        super(detailMessage);
    }
}
