package com.welvelia.android.b.h.initapp;

/**
 * Raised when the init-app request cannot be built or sent (bad app info, unreadable device
 * ids, XML or payload failures).
 */
@SuppressWarnings("serial")
public class InitAppException extends Exception {

    public InitAppException(String message) {
        super(message);
    }

    public InitAppException(Throwable cause) {
        super(cause);
    }
}
