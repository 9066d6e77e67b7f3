package com.a.a.a;

/** Stand-in for the phone number library's parse exception (see {@link c}). */
public class b extends Exception {

    public b(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
