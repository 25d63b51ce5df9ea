/*
 * Holds the state of one live location share and ends it through stopSharing, called either
 * directly or by stopRunnable on the main-thread handler.
 */
package es.zaltaren.sdk.internal

import android.os.Handler
import android.os.Looper
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.ShareLiveLocationOptions

internal class LiveLocationSharer {
    var sharing: Boolean = false
    var shareLocationOptions: ShareLiveLocationOptions? = null
    var realtimeUpdateInterval: LocationRequest.RealtimeUpdateInterval? = null
    val handler: Handler = Handler(Looper.getMainLooper())
    val stopRunnable: Runnable = Runnable {
        stopSharing(true)
    }
    // The names the location manager uses for the same state
    var currentInterval by this::realtimeUpdateInterval
    var options by this::shareLocationOptions
    val stopTask: Runnable get() = stopRunnable

    fun stopSharing(notify: Boolean) {
        // Does nothing unless a share is active with options set, so a second call is a no-op.
        if (sharing && shareLocationOptions != null) {
            handler.removeCallbacks(stopRunnable)
            if (notify) {
                val updater: RealtimeUpdater = Dependencies.realtimeUpdater
                updater.flush()
                // This value is read before the fields are cleared below. A null interval counts
                // as not NEVER, so the updater is enabled.
                val realtimeUpdateInterval = realtimeUpdateInterval
                (Dependencies.realtimeUpdater as RealtimeUpdaterImpl).enabled =
                    realtimeUpdateInterval != LocationRequest.RealtimeUpdateInterval.NEVER
                Dependencies
                    .realtimeUpdater
                    .setInterval(realtimeUpdateInterval, Dependencies.realtimeSettings)
            }
            sharing = false
            realtimeUpdateInterval = null
            shareLocationOptions = null
        }
    }
}
