/*
 * Receives a task's outcome, either a CodedError or a result object, plus the caller's inputs.
 */
package com.welvelia.android.sbtconso.dataaccess;

import com.welvelia.android.sbtconso.exception.CodedError;

public interface EventSink {
    void dispatchTask(CodedError result, Object... inputs);

    void dispatch(Object result, Object... inputs);
}
