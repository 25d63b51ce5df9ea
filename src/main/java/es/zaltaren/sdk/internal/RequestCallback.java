/*
 * Only ResponseCallback carries a typed success value; failure is shared by both.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;

/** Callback side of {@link NetworkClient}: every request ends in onFailure or, via ResponseCallback, onSuccess. */
public interface RequestCallback {
    void onFailure(Error error);

    interface ResponseCallback<T> extends RequestCallback {
        void onSuccess(T value);
    }
}
