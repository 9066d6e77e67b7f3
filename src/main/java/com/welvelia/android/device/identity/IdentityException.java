/*
 * Checked exception thrown when a stored device or user identifier disagrees with the current one.
 */
package com.welvelia.android.device.identity;

/**
 * Exception to manage identities
 *
 */
@SuppressWarnings("serial")
public class IdentityException extends Exception {

    public IdentityException() {
        super();
    }

    public IdentityException(String message) {
        super(message);
    }
}
