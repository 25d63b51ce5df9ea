/*
 * Thin start/stop wrapper that forwards to Dependencies.indoorLocationManager and records whether
 * it is running.
 */
package es.zaltaren.sdk.location

import android.content.Context
import es.zaltaren.sdk.internal.Dependencies

/**
 * The location service of the global mode: indoor positioning in the requested building through
 * the SDK's positioning session.
 */
class LegacyZaltarenLocationService(private val context: Context) {
    @Volatile
    var isRunning = false
        private set

    fun start(request: LocationRequest, listener: LocationListener, timestamp: Long) {
        isRunning = true
        Dependencies.indoorLocationManager.startListener(request, listener, true, timestamp)
    }

    fun stop() {
        // The check means repeated stop calls cancel the manager only once. The volatile flag lets
        // a call on another thread see the latest state.
        if (isRunning) {
            isRunning = false
            Dependencies.indoorLocationManager.cancel()
        }
    }
}
