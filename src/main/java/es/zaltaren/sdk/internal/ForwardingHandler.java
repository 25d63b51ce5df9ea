/*
 * Adds nothing to HandlerWrapper: subclasses supply onSuccess and inherit failure forwarding.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.utils.Handler;

/** A handler step that forwards failures, and its final result, to the wrapped handler. */
public abstract class ForwardingHandler extends HandlerWrapper {
    protected ForwardingHandler(Handler wrapped) {
        super(wrapped);
    }
}
