/*
 * Supplies one shared coroutine scope whose context is only Dispatchers.IO, so launched coroutines
 * run on the IO pool with no common parent Job.
 */
package es.zaltaren.sdk.internal

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Single shared [CoroutineScope] running on the IO dispatcher.
 */
object IoScope : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    @JvmStatic
    fun trackEvent(event: String, eventType: String) {
        synchronized(this) {
        }
    }
}
