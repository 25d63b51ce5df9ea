/*
 * Handles the realtime side of location tracking: it pushes this device's locations to the
 * dashboard and reads back the latest locations of other devices. LocationUpdatesControllerImpl is
 * the updater the location flow calls. It passes each location to a LocationDispatcher, keeps a
 * beacon scan running while its LocationUploader is active, and turns interval changes into a
 * start, a stop or a change of schedule. LocationUploader sends one session's stored events in a
 * single batch on a main-looper timer. RealTimeResponse reduces a read to one location per other
 * device.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.model.realtime.RealTimeData
import es.zaltaren.sdk.realtime.RealTimeListener
import es.zaltaren.sdk.realtime.RealTimeRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The realtime upload of own locations, as the location manager drives it: started with an
 * interval, told of each location, stopped.
 */
abstract class RealtimeUpdates : ConnectivityReceiver.ConnectivityListener {
    abstract fun start(realtimeUpdateInterval: LocationRequest.RealtimeUpdateInterval?, context: Context)
    abstract fun stop()
    abstract fun onRealtimeUpdateIntervalChanged(realtimeUpdateInterval: LocationRequest.RealtimeUpdateInterval)
    abstract fun report(location: Location)

    /** Turns uploads off until the next start. */
    open fun disable() {
        stop()
    }
}

/** What the location flow and the live-location sharer call on the realtime updater. */
interface RealtimeUpdater {
    fun addLocation(location: Location)

    /** Uploads what is pending now. */
    fun flush()

    /** Applies an interval: NEVER (or none) stops the uploads, any other starts or reschedules them. */
    fun setInterval(interval: LocationRequest.RealtimeUpdateInterval?, settings: RealtimeSettings)
}

typealias RealtimeUpdaterImpl = LocationUpdatesControllerImpl
typealias LocationSharingManager = LocationUpdatesController
typealias LocationSource = LocationUploader

/** Where the realtime updater starts its connectivity receiver. */
class RealtimeSettings(val context: Context)

/** Devices whose beacons this phone reports, as set by a location parameters update. */
class RealtimeState {
    /**
     * A synchronized set, because LocationUpdatesControllerImpl hands this same object to the
     * uploader as its monitored beacon ids; insertion order is kept.
     */
    val devicesToFollow: MutableSet<Long> = Collections.synchronizedSet(LinkedHashSet())
}

/**
 * The one realtime updater: the uploader's controller with the session timestamp, the global
 * mode flag and the devices to follow.
 */
class LocationUpdatesControllerImpl(engine: LocationUploader) : LocationUpdatesController(engine), RealtimeUpdater {
    val realtimeState = RealtimeState()
    var useGlobalLocation = false

    /** The session the uploads belong to: the time the request was applied. */
    var timestamp: Long
        get() = sessionId
        set(value) {
            sessionId = value
        }

    init {
        // The uploader gets a reference, not a copy, so later changes to devicesToFollow reach it
        // without another assignment.
        engine.monitoredBeaconIds = realtimeState.devicesToFollow
    }

    override fun disable() {
        // Unlike RealtimeUpdates.disable, which only stops, this also clears enabled first.
        enabled = false
        stop()
    }

    private val dispatcher = LocationDispatcher()
    /**
     * Created on first use by addLocation, start or stop, so no scan session exists before one of
     * them runs.
     */
    private val beaconSession by lazy { BeaconLocationScanSession(Dependencies.sensorScanner, engine) }

    /** Indoor locations go with their building; outdoor ones with the session's building and the distance to it. */
    override fun addLocation(location: Location) {
        beaconSession.currentLocation = location
        val building = Dependencies.serverDispatcher.building
        // A platform Location with an empty provider name carries only the coordinate, which is
        // what NotificationFactory.distance takes alongside the building.
        val here = android.location.Location("").apply {
            latitude = location.coordinate.latitude
            longitude = location.coordinate.longitude
        }
        dispatcher.onLocationUpdate(location, building.identifier, NotificationFactory.distance(building, here))
    }

    /** While uploads run, the beacons seen go to the uploader for the devices to follow. */
    override fun start(realtimeUpdateInterval: LocationRequest.RealtimeUpdateInterval?, context: Context) {
        // super.start runs first, and the scan starts only if the uploader is active after it; a
        // scan that is already running is not started again.
        super.start(realtimeUpdateInterval, context)
        if (engine.active && !beaconSession.isScanning) beaconSession.start()
    }

    override fun stop() {
        // The beacon scan stops before the controller's own stop, and only if it is running.
        if (beaconSession.isScanning) beaconSession.stop()
        super.stop()
    }

    override fun flush() {
        engine.flush()
    }

    override fun setInterval(interval: LocationRequest.RealtimeUpdateInterval?, settings: RealtimeSettings) {
        // Activity is judged by engine.active. An interval given while already uploading therefore
        // goes to onRealtimeUpdateIntervalChanged rather than start, and the beacon check in start
        // is not repeated.
        if (interval == null || interval == LocationRequest.RealtimeUpdateInterval.NEVER) {
            stop()
        } else if (!engine.active) {
            start(interval, settings.context)
        } else {
            onRealtimeUpdateIntervalChanged(interval)
        }
    }
}

/** Uploaders that are active, so a logout or a new session can find them. */
object UploaderRegistry {
    @JvmField
    val uploaders: MutableSet<LocationUploader> = LinkedHashSet()
}

/** A location with the building it is in or closest to (outdoors, with the distance to it). */
open class GenericLocation(
    val location: Location,
    val closestBuildingIdentifier: String?,
    val closestBuildingDistance: Float?
) {
    companion object {
        @JvmStatic
        fun fromLocation(location: Location) = GenericLocation(location, location.buildingIdentifier, null)
    }
}

class GeofenceLocationInfo(val buildingIdentifier: String?, val distance: Float)

class CartesianLocationInfo(
    val bearing: Double?,
    val x: Double,
    val y: Double,
    val buildingIdentifier: String?,
    val floorIdentifier: String?
)

object MathUtils {
    /** Rounds half up to the given number of decimals. */
    @JvmStatic
    fun round(decimals: Int, value: Double): Double =
        java.math.BigDecimal(value).setScale(decimals, java.math.RoundingMode.HALF_UP).toDouble()
}

/** One location to upload for one device, as stored in the events table and sent to the dashboard. */
class LocationEvent(
    val id: Long,
    val email: String?,
    val sessionId: Long,
    val deviceId: String?,
    val timestamp: Long,
    val buildingIdentifier: String?,
    val floorIdentifier: String?,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val x: Double?,
    val y: Double?,
    val bearing: Double?,
    val distanceToBuilding: Float?
) {
    /**
     * org.json drops a key whose value is null, so a missing device id, email, building or floor
     * leaves its key out. x, y, bearing and distance_to_building appear only when set, and
     * accuracy and distance are widened to Double.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("device_id", deviceId)
        .put("email", email)
        .put("session_id", sessionId)
        .put("timestamp", timestamp)
        .put("building_id", buildingIdentifier)
        .put("floor_id", floorIdentifier)
        .put("lat", latitude)
        .put("lng", longitude)
        .put("accuracy", accuracy.toDouble())
        .also { json ->
            x?.let { json.put("x", it) }
            y?.let { json.put("y", it) }
            bearing?.let { json.put("bearing", it) }
            distanceToBuilding?.let { json.put("distance_to_building", it.toDouble()) }
        }

    companion object {
        /**
         * Sources in priority order: the building comes from the cartesian info, then the geofence
         * info, then the location. The floor comes from the cartesian info, then the location. The
         * distance comes only from the geofence info. The id is 0 and the time is the location's.
         */
        fun create(
            email: String?,
            sessionId: Long,
            location: Location,
            geofenceLocationInfo: GeofenceLocationInfo? = null,
            cartesianLocationInfo: CartesianLocationInfo? = null
        ) = LocationEvent(
            0, email, sessionId, location.deviceId, location.time,
            cartesianLocationInfo?.buildingIdentifier ?: geofenceLocationInfo?.buildingIdentifier ?: location.buildingIdentifier,
            cartesianLocationInfo?.floorIdentifier ?: location.floorIdentifier,
            location.coordinate.latitude, location.coordinate.longitude, location.accuracy,
            cartesianLocationInfo?.x, cartesianLocationInfo?.y, cartesianLocationInfo?.bearing,
            geofenceLocationInfo?.distance
        )
    }
}

/** The beacons of one BLE ranging cycle. */
class BeaconResult(val timestamp: Long, val beacons: Collection<org.altbeacon.beacon.Beacon>)

/**
 * Uploads own location events to the dashboard's realtime endpoint every interval while active.
 * Events are stored first (eventDatabase), so what could not be sent is retried on the next turn;
 * uploaded ones become location records.
 */
class LocationUploader(@JvmField var eventDatabase: EventDatabase) {
    /**
     * While this is false, upload returns without sending, and the events stay stored.
     */
    @JvmField var connected = true
    @JvmField var active = false
    @JvmField var sessionId = 0L
    @JvmField var emailAccount: String? = null
    /**
     * When this is null, sent events are still deleted, but no location records are written.
     */
    @JvmField var locationRecordDao: LocationRecordDao? = null
    @JvmField var updateInterval = LocationRequest.RealtimeUpdateInterval.NEVER
    /**
     * A single thread, so uploads and the cleanup after a success run one at a time, in the order
     * they were submitted.
     */
    @JvmField val executor: Executor = Executors.newSingleThreadExecutor()
    @JvmField val handler = Handler(Looper.getMainLooper())
    /** Events read for the next upload. */
    @JvmField val pendingLocations: MutableList<LocationEvent> = Collections.synchronizedList(ArrayList())
    /** Events sent and waiting for the dashboard's answer. */
    @JvmField val queuedLocations: MutableList<LocationEvent> = Collections.synchronizedList(ArrayList())
    @JvmField var monitoredBeaconIds: MutableSet<Long> = LinkedHashSet()
    @JvmField val beaconResults: MutableList<BeaconResult> = Collections.synchronizedList(ArrayList())
    /**
     * Each run flushes and then posts itself again, which repeats the upload every interval until
     * stop or NEVER.
     */
    @JvmField val uploadRunnable = Runnable {
        flush()
        scheduleUpload()
    }

    val userEmail: String? get() = emailAccount

    /** Beacon results count as recent within one upload interval. */
    val configuration: LocationRequest.RealtimeUpdateInterval get() = updateInterval

    @Synchronized
    fun scheduleUpload() {
        // Removing first keeps at most one pending run, so repeated calls reschedule instead of
        // stacking; when inactive or NEVER, nothing is posted. The interval value goes to
        // postDelayed, which takes milliseconds.
        handler.removeCallbacks(uploadRunnable)
        if (active && updateInterval != LocationRequest.RealtimeUpdateInterval.NEVER) {
            handler.postDelayed(uploadRunnable, updateInterval.interval)
        }
    }

    @Synchronized
    fun stop() {
        active = false
        // Only the timer is cancelled; an upload already handed to the executor still runs.
        handler.removeCallbacks(uploadRunnable)
    }

    /** Sends the stored events of this session on the executor, after the events queued before. */
    fun flush() {
        executor.execute { upload() }
    }

    private fun upload() {
        // sessionId and connected are read under the uploader's lock, the same one scheduleUpload
        // and stop hold; a disconnected uploader sends nothing.
        val session = synchronized(this) { if (!connected) return; sessionId }
        val events = eventDatabase.findBySession(session)
        // When the session has no stored events, no request is made.
        if (events.isEmpty()) return
        // The body has the shape {"locations":[event, ...]}, with every stored event of the
        // session in one request.
        val body = JSONObject().put("locations", JSONArray(events.map { it.toJson() })).toString()
        Dependencies.networkClient.sendBody("POST", ApiUrls.REALTIME_LOCATIONS.build(), body,
            object : RequestCallback.ResponseCallback<String> {
                override fun onSuccess(value: String?) {
                    // Cleanup is queued on the executor so that it runs in turn with uploads. The
                    // sent ids are deleted, and each event becomes a LocationRecord.
                    executor.execute {
                        eventDatabase.delete(events.map { it.id })
                        locationRecordDao?.insert(*events.map { LocationRecord.from(it) }.toTypedArray())
                    }
                }

                override fun onFailure(error: Error?) {
                    // kept in the events table: the next turn sends them again
                }
            })
    }
}

/** Reads the latest locations of the other users of a building from the dashboard. */
class RealTimeService {
    @JvmField
    val streamReader = StreamReader()

    class StreamReader {
        fun readString(input: InputStream): String = input.bufferedReader().use { it.readText() }
    }

    fun requestRealTimeLocations(request: RealTimeRequest, listener: RealTimeListener) {
        val handler = RealTimeResponseHandler(this, request, listener)
        // The building identifier goes in the building query parameter. The answer string is
        // turned back into a UTF-8 byte stream for RealTimeResponseHandler.
        Dependencies.networkClient.get(ApiUrls.REALTIME_LOCATIONS.build(), emptyMap(),
            mapOf("building" to request.building.identifier), null,
            object : RequestCallback.ResponseCallback<String> {
                override fun onSuccess(value: String) {
                    handler.onSuccess(ByteArrayInputStream(value.toByteArray()))
                }

                override fun onFailure(error: Error) {
                    handler.onFailure(error)
                }
            })
    }
}

/** The dashboard's answer to a realtime read: {"data":[{device_id, building_id, floor_id, lat, lng, ...}]}. */
class RealTimeResponse(private val json: JSONObject) {

    /** The latest location of each other device in the building; own device's entries are left out. */
    fun toRealTimeData(building: Building): RealTimeData {
        val own = ZaltarenSdk.getDeviceID().toString()
        val array = json.optJSONArray("data") ?: json.optJSONArray("locations") ?: JSONArray()
        val latest = LinkedHashMap<String, JSONObject>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val deviceId = item.optString("device_id")
            // An entry without building_id counts as this building; an entry that names another
            // building is skipped.
            if (deviceId == own || item.optString("building_id", building.identifier) != building.identifier) continue
            // Keeps the newest entry for each device, and a later entry wins a tie; a missing
            // timestamp counts as 0. Example: entries for one device stamped 5 and then 3 keep the
            // one stamped 5.
            if ((latest[deviceId]?.optLong("timestamp") ?: Long.MIN_VALUE) <= item.optLong("timestamp")) latest[deviceId] = item
        }
        val locations = ArrayList<Location>()
        // LinkedHashMap keeps each device in the place of its first entry, so the result follows
        // the order of first appearance.
        for ((deviceId, item) in latest) {
            val coordinate = Coordinate(item.getDouble("lat"), item.getDouble("lng"))
            // An entry that has x must also carry y, or getDouble throws; without x, the cartesian
            // position is derived from lat and lng.
            val cartesian = if (item.has("x")) CartesianCoordinate(item.getDouble("x"), item.getDouble("y"))
            else building.toCartesian(coordinate)
            val point = Point(building.identifier, item.optString("floor_id"), coordinate, cartesian)
            locations.add(
                Location.Builder(item.optLong("timestamp"), "REALTIME", point, item.optDouble("accuracy", 0.0).toFloat())
                    .deviceId(deviceId).build()
            )
        }
        return RealTimeData(building, locations)
    }
}
