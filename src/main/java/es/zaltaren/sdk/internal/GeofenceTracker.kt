package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.GeofenceListener
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.model.location.Location
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon

/*
 * Whenever a new location is received, this tracker should be asked what to do.
 * It notifies the geofence listeners about entered and exited geofences.
 * */
internal class GeofenceTracker(
    geofenceListenerList: Set<GeofenceListener>,
    val locationListener: LocationListener
) {

    private val geometryHelper = GeometryHelper()

    //SUBSCRIPTORS
    private val geofenceListeners: Set<GeofenceListener> = geofenceListenerList

    //TIME-KEEPING
    private var startTimeMillis = System.currentTimeMillis()
    private var updateIntervalMillis: Long = 1000

    // LIFECYCLE
    enum class GeofenceState {
        RUNNING,
        IDLE
    }

    internal var state = GeofenceState.IDLE

    // Filled when doing a request for geofences of current floor
    internal val geofencesByFloor: MutableMap<String, MutableList<InternalGeofence>> =
        mutableMapOf()

    // Previously received geofences
    private var currentGeofences: List<Geofence>? = null

    // Last known floor
    private var floorIdentifier: String? = null
    private var currentEmailAccount: String? = null

    /*
     * Finds the geofences of the location's floor that contain the location
     * and notifies the transitions.
     * */
    internal fun checkGeofenceInteractions(location: Location) {
        // On a floor change, exit events are sent for every stored geofence.
        if (floorIdentifier != location.floorIdentifier && currentGeofences != null) {
            notifyGeofenceTransitions(emptyList())
        }
        floorIdentifier = location.floorIdentifier

        // Ensure we have geofences for one given floor.
        if (geofencesByFloor.isEmpty() || location.floorIdentifier.isNullOrBlank() ) {
            state = GeofenceState.IDLE
            return
        }

        // Polygons of the geofences on the location's floor
        val coordinate = Coordinate(location.coordinate.latitude, location.coordinate.longitude)
        val floorGeofences = geofencesByFloor[location.floorIdentifier]
        val geofencePolygonMap = HashMap<InternalGeofence, Polygon>()
        if (!floorGeofences.isNullOrEmpty()) {
            val factory = GeometryFactory()
            for (geofence in floorGeofences) {
                val polygonCoordinates = ArrayList<Coordinate>()
                for (vertex in geofence.coordinates) {
                    polygonCoordinates.add(Coordinate(vertex.latitude, vertex.longitude))
                }
                // JTS only builds a polygon from a closed ring: the first vertex is repeated last,
                // with at least four points. Vertex-less geofences are never entered.
                if (polygonCoordinates.isNotEmpty()) {
                    val polygon = factory.createPolygon(polygonCoordinates.toTypedArray())
                    geofencePolygonMap[geofence] = polygon
                }
            }
        }

        // Geofences whose polygon contains the location
        val point: Point = geometryHelper.geometryFactory.createPoint(coordinate)
        val insideGeofences = ArrayList<InternalGeofence>()
        for ((geofence, polygon) in geofencePolygonMap) {
            // within is false on the boundary, so a location exactly on an edge counts as outside.
            if (point.within(polygon)) {
                insideGeofences.add(geofence)
            }
        }
        notifyGeofenceTransitions(insideGeofences)
    }

    /**
     * Compares with the last stored list and sends enter events for new geofences and exit events
     * for dropped ones. The stored list is replaced only when something was sent.
     */
    private fun notifyGeofenceTransitions(recentlyPositionedGeofences: List<Geofence>) {
        // This.currentGeofences contains the previously cached ones (initial = no geofences).
        fun notifyEnter(enterEvents: List<Geofence>) {
            geofenceListeners.forEach { it.onEnteredGeofences(enterEvents) }
        }

        fun notifyExit(exitEvents: List<Geofence>) {
            geofenceListeners.forEach { it.onExitedGeofences(exitEvents) }
        }

        fun updateTrackerState() {
            currentGeofences = recentlyPositionedGeofences
            state = GeofenceState.IDLE
        }

        if (currentGeofences.isNullOrEmpty()) {
            if (recentlyPositionedGeofences.isEmpty()) {
                state = GeofenceState.IDLE
            } else {
                notifyEnter(recentlyPositionedGeofences)
                updateTrackerState()
            }
            return
        }

        if (recentlyPositionedGeofences.isEmpty()) {
            currentGeofences?.let { it -> notifyExit(it) }
            updateTrackerState()
            return
        }

        // Same size and all contained means no change, so nothing is sent.
        if (currentGeofences!!.containsAll(recentlyPositionedGeofences) && currentGeofences!!.size == recentlyPositionedGeofences.size) {
            // Do not notify anything.
            state = GeofenceState.IDLE
            return
        }

        // Added geofences
        val addedGeofences = recentlyPositionedGeofences - currentGeofences!!

        // Removed geofences
        val removedGeofences = currentGeofences!! - recentlyPositionedGeofences

        if (addedGeofences.isNotEmpty()) {
            notifyEnter(addedGeofences)
        }

        if (removedGeofences.isNotEmpty()) {
            notifyExit(removedGeofences)
        }
        updateTrackerState()
    }
}
