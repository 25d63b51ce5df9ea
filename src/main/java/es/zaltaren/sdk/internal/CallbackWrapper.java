/*
 * Each outcome is posted to Dependencies.mainHandler instead of being passed on directly. The
 * wrapped handler therefore runs later, after the calling method has returned.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/** Hands a result to the wrapped handler on the main thread. */
public class CallbackWrapper<T> implements Handler<T> {
    public final MapDataApi api;
    public final Handler handler;

    public CallbackWrapper(MapDataApi api, Handler handler) {
        this.api = api;
        this.handler = handler;
    }

    @Override
    public void onSuccess(final T obtained) {
        Dependencies.mainHandler.post(() -> handler.onSuccess(obtained));
    }

    @Override
    public void onFailure(final Error error) {
        Dependencies.mainHandler.post(() -> handler.onFailure(error));
    }
}
