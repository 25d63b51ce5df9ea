/*
 * Base handler step. Subclasses implement onSuccess, and every failure passes unchanged to the
 * wrapped handler, so no step needs its own error code.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/** A handler step whose failures go straight to the wrapped handler. */
public abstract class HandlerWrapper implements Handler<Object> {
    public final Handler wrapped;

    protected HandlerWrapper(Handler wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void onFailure(Error error) {
        wrapped.onFailure(error);
    }
}
