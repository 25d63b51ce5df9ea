package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/*
 * A handler that resumes a continuation with the received result or error.
 */
internal class ContinuationHandler<T>(private val continuation: Continuation<T>): Handler<T> {
    /**
     * A null error is wrapped as well, so the caller always resumes with an exception.
     */
    override fun onFailure(error: Error?) {
        continuation.resumeWithException(WrappedError(error))
    }
    /**
     * Only one callback may arrive, because resuming a continuation twice throws
     * IllegalStateException.
     */
    override fun onSuccess(obtained: T) {
        continuation.resume(obtained)
    }
}
