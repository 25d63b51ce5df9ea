/*
 * Base of the SDK's dashboard requests. Subclasses implement send, and a network reply comes back
 * through ResponseListener. Success goes to store, which by default decodes the body at once with
 * deliverResult. Failure goes to deliverError, which may try deliverFromCache. deliverResult is
 * the single place where a stream becomes a result: it is read with a StreamReaderStrategy, passed
 * through transform, and handed to the handler.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.io.InputStream;

/**
 * A dashboard request that a {@link RequestDispatcher} sends. The body is read with reader and
 * passed through {@link #transform}; a connection failure falls back to cached data when there is
 * some.
 */
public abstract class CachedRequestExecutor<T> {
    public final NetworkClient client;
    public final StreamReaderStrategy reader;
    public final String name;

    protected CachedRequestExecutor(NetworkClient client, StreamReaderStrategy reader, String name) {
        this.client = client;
        this.reader = reader;
        this.name = name;
    }

    public abstract void send(Context context, String[] urlArgs, QueryParams queryParams, NetworkOptions options, Handler handler);

    /** Serves the cached copy; false when there is none. */
    protected boolean deliverFromCache(Handler handler) {
        // The base class has no cache, so the fallback applies only when a subclass overrides this
        // method.
        return false;
    }

    /** Stores a fresh body; by default nothing is stored and the result is delivered at once. */
    protected void store(ResponseListener listener, String body) {
        // The body string is turned back into bytes and read through reader, just as a cached
        // stream would be.
        deliverResult(reader, new java.io.ByteArrayInputStream(body.getBytes()), listener.handler);
    }

    /**
     * Identity by default. Subclasses turn the reader's output into their result type.
     */
    protected Object transform(Object value) throws Exception {
        return value;
    }

    public void deliverResult(StreamReaderStrategy strategy, InputStream input, Handler handler) {
        Object result;
        try {
            result = transform(strategy.read(input));
        } catch (Exception e) {
            handler.onFailure(ApiErrors.parseError(e));
            return;
        }
        // onSuccess sits outside the try, so an exception thrown by the handler itself is not
        // reported back as a parse error.
        handler.onSuccess(result);
    }

    /** A connection failure is answered from the cache when allowed and possible. */
    public void deliverError(Error error, boolean fallback, Handler handler) {
        // Only codes 3001 and 0 may fall back. Every other error goes straight to the handler.
        boolean offline = error.getCode() == 3001 || error.getCode() == 0;
        // The cache is read only when fallback is set and the code qualifies. If that read fails
        // too, the original error is reported.
        if (fallback && offline && deliverFromCache(handler)) {
            return;
        }
        handler.onFailure(error);
    }

    /** The outcome of one network round trip of executor. */
    public static class ResponseListener implements RequestCallback.ResponseCallback<String> {
        public final CachedRequestExecutor executor;
        /**
         * Decided by the sender. CachedJsonRequest sets it when a cached copy existed at send
         * time.
         */
        public final boolean fallback;
        public final Handler handler;

        public ResponseListener(CachedRequestExecutor executor, boolean fallback, Handler handler) {
            this.executor = executor;
            this.fallback = fallback;
            this.handler = handler;
        }

        @Override
        public void onSuccess(String body) {
            // store decides whether the body is cached first, and the handler is reached through
            // it.
            executor.store(this, body);
        }

        @Override
        public void onFailure(Error error) {
            executor.deliverError(error, fallback, handler);
        }
    }
}
