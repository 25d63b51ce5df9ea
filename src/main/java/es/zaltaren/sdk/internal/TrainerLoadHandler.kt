/*
 * Receives loaded trainer geofences and keeps those whose trainer_metadata passes the
 * TrainerFilter. The survivors are appended to the filter's shared list, and the service's
 * geofence polygons are rebuilt from that whole list. Both paths cast the listener to
 * ServiceTrainerListener. On failure the service gets the error, then the STOPPED status.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

class TrainerLoadHandler(
    private val listener: TrainerListener,
    private val trainerFilter: TrainerFilter
) : Handler<List<InternalGeofence>> {

    override fun onSuccess(result: List<InternalGeofence>?) {
        // Use just the trainers that are passable and use_gps=true.
        val trainers = result?.filter {
            it.customFields.containsKey("trainer_metadata") &&
                it.customFields["trainer_metadata"]?.let { metadata ->
                    trainerFilter.isPassableAndUsingGps(metadata)
                } == true
        }
        trainers?.let {
            // Appends without clearing, so repeated loads add repeated entries.
            trainerFilter.trainers.addAll(it)
        }
        (listener as ServiceTrainerListener).service.geofencePolygons =
            GeofencePolygons(trainerFilter.trainers, GeometryHelper())
    }

    override fun onFailure(error: Error) {
        val serviceListener = listener as ServiceTrainerListener
        serviceListener.service.notifyError(error)
        serviceListener.service.notifyStatusChanged(ServiceStatus.STOPPED)
    }
}
