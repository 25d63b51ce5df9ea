/*
 * Finishes a cached request once its response has been written to cache. On success it delivers
 * the in-memory response text; on failure it delivers a cache-save error along with the listener's
 * fallback.
 */
package es.zaltaren.sdk.internal;

import java.io.ByteArrayInputStream;

public class CacheWriteCallback implements CacheWriteListener {
    public final String data;
    public final CachedRequestExecutor.ResponseListener callback;

    public CacheWriteCallback(CachedRequestExecutor.ResponseListener callback, String data) {
        this.callback = callback;
        this.data = data;
    }

    @Override // es.zaltaren.sdk.internal.CacheWriteListener
    public void onError() {
        CachedRequestExecutor executor = this.callback.executor;
        ErrorInfo error = ApiErrors.fromException(new Exception("Error saving data to cache"));
        executor.deliverError(error, this.callback.fallback, this.callback.handler);
    }

    @Override // es.zaltaren.sdk.internal.CacheWriteListener
    public void onSaved() {
        CachedRequestExecutor executor = this.callback.executor;
        // The data is read from the held string, encoded with the platform default charset, not
        // re-read from the cache file.
        executor.deliverResult(executor.reader, new ByteArrayInputStream(this.data.getBytes()), this.callback.handler);
    }
}
