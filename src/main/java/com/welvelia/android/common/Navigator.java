/*
 * Declares what a navigator receives: plain messages, errors with a code, lifecycle stages and log
 * entries, each tagged with the sending source.
 */
package com.welvelia.android.common;

public interface Navigator {

    public enum Lifecycle {
        STOP, START, DESTROY, INIT;
    }

    public void dispatchEvent(String aMessage, String aSourceTag);

    public void dispatchError(String aCode, String aMessage, String aSourceTag);

    public void dispatchLifecycle(Lifecycle lifecycle, String aSourceTag);

    public void logEvent(String aMessage, String aSourceTag);

    public void logError(String aMessage, String aSourceTag);

}
