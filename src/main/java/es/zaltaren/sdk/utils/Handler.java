/*
 * Generic two-way callback: an asynchronous call ends in onSuccess with its typed result or in
 * onFailure with an Error, while EMPTY_HANDLER discards both.
 */
package es.zaltaren.sdk.utils;

import es.zaltaren.sdk.error.Error;

/** Receives the result of an asynchronous SDK call. */
public interface Handler<T> {
    /** Ignores both outcomes; for calls whose only effect is to fill a cache. */
    Handler<Object> EMPTY_HANDLER = new Handler<Object>() {
        @Override public void onSuccess(Object obtained) { }
        @Override public void onFailure(Error error) { }
    };

    void onSuccess(T obtained);

    void onFailure(Error error);
}
