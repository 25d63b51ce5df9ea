/*
 * Declares the listener for upload progress events and a holder for a JTS GeometryFactory; each
 * GeometryHelper creates its own factory.
 */
package es.zaltaren.sdk.internal

import org.locationtech.jts.geom.GeometryFactory

/** Progress of a queued upload. */
interface UploadCallback {
    fun onStart()
    fun onBuildingUploaded(id: Long, buildingIdentifierToUpload: String)
    fun onError(message: String)
}

/** The JTS factory shared by the geofence code. */
class GeometryHelper {
    val geometryFactory = GeometryFactory()
}
