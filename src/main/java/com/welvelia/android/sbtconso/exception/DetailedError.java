package com.welvelia.android.sbtconso.exception;

// Exception portant une clef et un code d'erreur
public class DetailedError extends Exception {

    public final String key;
    public final int code;

    /**
     * key and code are public, final and fixed at construction; message goes to Exception.
     */
    public DetailedError(String key, int errorCode, String message) {
        super(message);
        this.key = key;
        this.code = errorCode;
    }
}
