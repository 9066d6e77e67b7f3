package com.welvelia.android.common.exception;

/*** Common super class for application critical errors.
 *
 */
public class AppException extends Exception {

    public final int errorId;

    /***
     * Creates an exception with a default message.
     * @param aErrorId The error id
     */
    public AppException(int aErrorId) {
        // No cause and a fixed message.
        this(aErrorId, null, "Encounter anonym message");
    }

    /***
     * Creates an exception with a message and a cause.
     * @param aErrorId The error id
     * @param aException The cause, may be null
     * @param aDefaultMessage The message
     */
    public AppException(int aErrorId, Exception aException, String aDefaultMessage) {
        super(aDefaultMessage, aException);
        errorId = aErrorId;
    }

    @Override
    public String toString() {
        // Returns an empty string, so logging the exception shows neither message nor errorId;
        // read getMessage() or errorId instead.
        return "";
    }
}
