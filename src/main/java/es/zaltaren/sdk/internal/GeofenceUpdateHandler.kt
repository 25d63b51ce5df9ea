/*
 * Receives the geofences requested for a location and adds them to the tracker's per-floor map,
 * then runs the containment check for that same location. If nothing usable arrives (a failure, a
 * null result, or a list where every entry is a trainer one), the tracker goes back to IDLE and no
 * check runs.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.utils.Handler

internal class GeofenceUpdateHandler(
    private val tracker: GeofenceTracker,
    private val location: Location
) : Handler<Any> {

    override fun onFailure(error: Error?) {
        tracker.locationListener.onStatusChanged(LocationStatus.GEOFENCES_NOT_AVAILABLE)
        tracker.state = GeofenceTracker.GeofenceState.IDLE
    }

    // Stores the received geofences by floor, skipping trainer ones
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(obtained: Any?) {
        // The unchecked cast expects a list of InternalGeofence.
        val list = obtained as List<InternalGeofence>?

        val geofences = if (list == null) null else
            ArrayList(
                list.filter {
                    !it.customFields.containsKey("trainer_metadata")
                })

        if (geofences.isNullOrEmpty()) {
            tracker.state = GeofenceTracker.GeofenceState.IDLE
        } else {
            for (gfs in geofences) {
                // Geofences are appended and never replaced, so a second response for the same
                // floor adds to the entries already stored there.
                if (tracker.geofencesByFloor.containsKey(gfs.floorIdentifier)) {
                    tracker.geofencesByFloor[gfs.floorIdentifier]?.add(gfs)
                } else {
                    tracker.geofencesByFloor[gfs.floorIdentifier] = mutableListOf(gfs)
                }
            }
            tracker.checkGeofenceInteractions(location)
        }
    }
}
