/*
 * Base for HTTP tasks that report their outcome to an EventSink along with the arguments given at
 * construction. onFinish sends the result field. onError sends the error only when it is a
 * CodedError, otherwise null. onCancel releases whatever connection and streams have been stored
 * in the streams holder.
 */
package com.welvelia.android.sbtconso.http;

import com.welvelia.android.d.task.IntegerTaskBase;
import com.welvelia.android.sbtconso.dataaccess.EventSink;
import com.welvelia.android.sbtconso.exception.CodedError;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public abstract class AbstractHttpTask extends IntegerTaskBase {

    public final static String tag = AbstractHttpTask.class.getSimpleName();

    /**
     * Holds the live connection and its streams so onCancel can release them. Each field stays
     * null until set, and onCancel skips null fields.
     */
    public static class ConnectionStreams {
        public HttpURLConnection connection = null;
        public InputStream inputStream = null;
        public OutputStream outputStream = null;

        @Override
        public String toString() {
            return null;
        }
    }

    protected EventSink callback = null;
    protected Object[] args = null;
    protected Object result = null;

    protected ConnectionStreams streams = new ConnectionStreams();

    /**
     * args are passed back to the sink unchanged with every dispatch, both on finish and on error.
     */
    public AbstractHttpTask(EventSink callback, Object... args) {
        super(tag);
        this.callback = callback;
        this.args = args;
    }

    @Override
    public void onError(Throwable error) {
        // The base handling runs before the sink is told. Any error that is not a CodedError
        // reaches the sink as null, so the sink cannot tell it apart from an error-free null
        // outcome.
        super.onError(error);
        CodedError codedError;
        if (error instanceof CodedError) {
            codedError = (CodedError) error;
        } else {
            codedError = null;
        }
        if (this.callback != null) {
            this.callback.dispatch(codedError, this.args);
        }
    }

    @Override
    public void onFinish() {
        if (this.callback != null) {
            this.callback.dispatch(this.result, this.args);
        }
    }

    @Override
    public void onCancel() {
        // Streams are closed before the connection is disconnected. Each step has its own try
        // block with the exception ignored, so a failure in one does not stop the others.
        if (this.streams.outputStream != null) {
            try {
                this.streams.outputStream.close();
            } catch (Exception ignored) {}
        }
        if (this.streams.inputStream != null) {
            try {
                this.streams.inputStream.close();
            } catch (Exception ignored) {}
        }
        if (this.streams.connection != null) {
            try {
                this.streams.connection.disconnect();
            } catch (Exception ignored) {}
        }
    }
}
