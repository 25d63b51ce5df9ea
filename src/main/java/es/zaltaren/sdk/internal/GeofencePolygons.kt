/*
 * Converts each geofence's vertex list into a JTS polygon and stores it keyed by that geofence,
 * using latitude as the x value and longitude as the y value of every JTS coordinate.
 */
package es.zaltaren.sdk.internal

import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon

class GeofencePolygons(
    geofences: List<InternalGeofence>,
    private val geofencePolygonUtils: GeometryHelper) {

    private val polygons: MutableMap<InternalGeofence, Polygon> = HashMap()
    init {
        if (!geofences.isEmpty()) {
            val factory = GeometryFactory()

            for (geofence in geofences) {
                val jtsCoordinates = mutableListOf<org.locationtech.jts.geom.Coordinate>()
                for (coordinate in geofence.vertices) {
                    val jtsCoordinate = org.locationtech.jts.geom.Coordinate(
                        coordinate.latitude,
                        coordinate.longitude,
                    )
                    jtsCoordinates.add(jtsCoordinate)
                }
                // Geofences without vertices are skipped. JTS also needs a non-empty ring to be
                // closed and to have at least four points, or createPolygon throws.
                if (jtsCoordinates.isEmpty()) {
                    continue
                }
                val polygon = factory.createPolygon(jtsCoordinates.toTypedArray())
                polygons[geofence] = polygon
            }
        }

    }

}
