/*
 * Forwards location updates to the location sharing manager on the main thread. Outdoor updates
 * are filtered by time, and lastPostedTime only ever rises; indoor updates are not filtered. On
 * the main looper the manager is locked and checked, then sent a GenericLocation. For outdoor
 * fixes it carries the given building and distance; for indoor fixes it carries the fix's own
 * building and no distance.
 */
package es.zaltaren.sdk.internal

import android.os.Handler
import android.os.Looper

import es.zaltaren.sdk.model.location.Location

class LocationDispatcher {
    private val mainHandler = Handler(Looper.getMainLooper())
    var lastPostedTime = 0L

    fun onLocationUpdate(location: Location, closestBuildingId: String, distanceToBuilding: Float) {
        if (location.isOutdoor) {
            // With lastPostedTime at 1000, outdoor fixes timed 1000 or 900 are dropped and one at
            // 1001 is posted; this check runs on the calling thread, before posting.
            if (location.time <= lastPostedTime) return // Ignore old updates.
            lastPostedTime = location.time
            mainHandler.post {
                postOutdoorLocation(
                    location = location,
                    closestBuildingId = closestBuildingId,
                    distanceToBuilding = distanceToBuilding
                )
            }
        } else {
            mainHandler.post { postIndoorLocation(location) }
        }
    }

    companion object {
        private fun postOutdoorLocation(
            location: Location,
            closestBuildingId: String,
            distanceToBuilding: Float
        ) {
            val locationSharing = Dependencies.locationSharing as LocationSharingManager
            synchronized(locationSharing) {
                if (!locationSharing.enabled) return
                locationSharing.send(GenericLocation(location, closestBuildingId, distanceToBuilding))
            }
        }

        private fun postIndoorLocation(location: Location) {
            val locationSharing = Dependencies.locationSharing as LocationSharingManager
            synchronized(locationSharing) {
                // Indoor sends also stop while sharing is paused, whereas outdoor sends check only
                // enabled.
                if (!locationSharing.enabled || locationSharing.paused) return
                locationSharing.send(GenericLocation(location, location.buildingIdentifier, null))
            }
        }
    }
}
