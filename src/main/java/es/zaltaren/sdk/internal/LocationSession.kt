/*
 * Per-session location plumbing. LocationSessionState filters the engine's positions, records the
 * last known location, runs geofence checks, and then hands positions to its owner. RequestFactory
 * and ResultRequestTask complete a LocationRequest from remote configuration items. The other
 * classes are process-wide holders of sensor flags, external and AR inputs, the foreground
 * notification, the last locations, and listener lists shared between the app and the positioning
 * engine.
 */
package es.zaltaren.sdk.internal

import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.ExternalLocation
import es.zaltaren.sdk.location.ForegroundServiceNotificationOptions
import es.zaltaren.sdk.location.GeofenceListener
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationParametersUpdate
import es.zaltaren.sdk.location.LocationParametersUpdateListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.utils.Handler as ResultHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Sits between the positioning service and the location manager for one session: it keeps the
 * request, drops locations that come sooner than the interval or move less than the smallest
 * displacement, checks geofences, and passes the rest on.
 */
internal class LocationSessionState(private val owner: LocationListener) : LocationListener {
    /**
     * Volatile, so a request set on one thread is seen by the thread that delivers locations.
     */
    @Volatile
    var locationRequest: LocationRequest? = null
    var geofenceListener: GeofenceListener? = null
    val geofenceListeners: MutableSet<GeofenceListener> = CopyOnWriteArraySet()
    var smallestDisplacement: Float = 0f
    var interval: Long = 0
    private var lastLocation: Location? = null
    private var tracker: GeofenceTracker? = null
    private var geofencesBuilding: String? = null

    fun addGeofenceListener(listener: GeofenceListener) {
        geofenceListeners.add(listener)
        // The first listener added becomes the single geofenceListener; later ones only join the
        // set.
        if (geofenceListener == null) {
            geofenceListener = listener
        }
    }

    override fun onLocationChanged(location: Location) {
        val last = lastLocation
        // Throttling applies only between positions in the same building and floor; a change of
        // either always passes.
        if (last != null && last.buildingIdentifier == location.buildingIdentifier &&
            last.floorIdentifier == location.floorIdentifier
        ) {
            // Example: with an interval of 1000 ms, a last position at t=5000 and a new one at
            // t=5600, 600 < 1000, so the new one is dropped and lastLocation keeps the older
            // position.
            if (location.time - last.time < interval) return
            val a = last.cartesianCoordinate
            val b = location.cartesianCoordinate
            // When either position lacks a cartesian coordinate, the displacement test is skipped.
            if (a != null && b != null && CartesianGeometry.distance(a, b) < smallestDisplacement) return
        }
        // Only accepted locations are stored, so the next comparison is against what the owner
        // last received.
        lastLocation = location
        Dependencies.lastKnownLocation.setLocation(location)
        // Geofences are checked only while someone listens, and before the owner gets the
        // location.
        if (geofenceListeners.isNotEmpty()) {
            checkGeofences(location)
        }
        owner.onLocationChanged(location)
    }

    private fun checkGeofences(location: Location) {
        var current = tracker
        // A new tracker is made on the first check and whenever the building changes. It starts
        // RUNNING, and its geofences are fetched cache-first, with the tracker and the triggering
        // location passed to GeofenceUpdateHandler.
        if (current == null || geofencesBuilding != location.buildingIdentifier) {
            current = GeofenceTracker(geofenceListeners, this)
            tracker = current
            geofencesBuilding = location.buildingIdentifier
            current.state = GeofenceTracker.GeofenceState.RUNNING
            Dependencies.mapDataApi.fetchInternalGeofences(
                location.buildingIdentifier,
                NetworkOptionsImpl.Builder().setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST).build(),
                GeofenceUpdateHandler(current, location)
            )
        } else if (current.state == GeofenceTracker.GeofenceState.IDLE) {
            current.checkGeofenceInteractions(location)
        }
    }

    override fun onStatusChanged(status: LocationStatus) {
        // STOPPED clears the throttling baseline and the tracker. The next first location
        // therefore always passes and triggers a fresh geofence fetch.
        if (status == LocationStatus.STOPPED) {
            lastLocation = null
            tracker = null
        }
        owner.onStatusChanged(status)
    }

    override fun onError(error: Error) {
        owner.onError(error)
    }
}

/** A location parameters update waiting for the positioning's answer. */
internal class PendingUpdate(
    val update: LocationParametersUpdate = LocationParametersUpdate.Builder().build(),
    val listener: LocationParametersUpdateListener? = null
)

/**
 * Reports the pending update as applied to its listener, if there is one.
 */
internal class ApplyUpdateRunnable(private val pending: PendingUpdate) : Runnable {
    override fun run() {
        pending.listener?.onApplied(pending.update)
    }
}

/**
 * A null error is replaced by the generic error, so the listener always receives one.
 */
internal class ErrorUpdateRunnable(private val pending: PendingUpdate, private val error: Error?) : Runnable {
    override fun run() {
        pending.listener?.onError(error ?: NotificationFactory.genericError())
    }
}

/** Observers of a location session (requests, locations, statuses, errors). */
class LocationEventObservers {
    /**
     * Copy-on-write, so listeners can be added or removed while events are being delivered.
     */
    val listeners: MutableList<LocationUpdatesListener> = CopyOnWriteArrayList()
}

/**
 * Watches the time settings for the location manager: it reports when the device time is set by
 * hand, on registration and on each connectivity change.
 */
internal class ConnectivityRegistration(val context: Context) : ConnectivityReceiver.ConnectivityListener {
    var listener: ConnectivityReceiver.Listener? = null
    var receiver: ConnectivityReceiver? = ConnectivityReceiver(context)

    fun onTimeSettingsChanged() {
        // AUTO_TIME defaults to 1 when unset, so only an explicit 0, meaning time set by hand,
        // notifies the listener.
        val automatic = Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1)
        if (automatic == 0) {
            listener?.onTimeSettingsChanged()
        }
    }

    /**
     * Connectivity events serve only as moments to re-check the time setting; the connection state
     * itself is ignored.
     */
    override fun onConnected() = onTimeSettingsChanged()

    override fun onDisconnected() = onTimeSettingsChanged()
}

/** A local check of a location request; [error] tells why it failed (null lets it pass). */
interface LocationRequestValidator {
    fun validate(request: LocationRequest): Boolean
    val error: Error?
}

internal class LocationValidators(val validators: List<LocationRequestValidator>) {
    companion object {
        /** Indoor positioning needs the building to position in (8006 otherwise). */
        fun defaults() = LocationValidators(listOf(object : LocationRequestValidator {
            // A request using global location passes even with a blank building identifier. An
            // identifier of only whitespace counts as blank.
            override fun validate(request: LocationRequest) =
                request.useGlobalLocation() || request.buildingIdentifier.isNotBlank()
            override val error: Error = NotificationFactory.createError(8006, "The building identifier is empty")
        }))
    }
}

/**
 * Completes a location request with the remote configuration (items whose values hold settings
 * named after the request's). Without items the request is kept as it is.
 */
internal object RequestFactory {
    interface LocationRequestCallback {
        fun onLocationRequestReady(locationRequest: LocationRequest)
    }

    /** The settings of every item's JSON value, by key. */
    fun remoteConfigFrom(items: List<*>): Map<String, String> =
        items.filterIsInstance<CacheItem>().flatMap { item ->
            val value = org.json.JSONObject(item.value)
            // Non-CacheItem elements are skipped, and every key of each item's JSON object becomes
            // a string entry. On a key repeated across items, toMap keeps the last one. A value
            // that is not a JSON object makes JSONObject throw.
            value.keys().asSequence().map { it to value.get(it).toString() }.toList()
        }.toMap()

    /**
     * Matches the setting to an enum constant by name, ignoring case. An unknown name gives null,
     * which leaves the request's value unchanged.
     */
    fun requestManagerFrom(items: List<*>): LocationRequest.RealtimeUpdateInterval? =
        remoteConfigFrom(items)["realtime_update_interval"]?.let { name ->
            LocationRequest.RealtimeUpdateInterval.values().firstOrNull { it.name.equals(name, true) }
        }

    /**
     * A non-numeric interval gives null, so the request keeps its own interval.
     */
    fun requestOptionsFrom(items: List<*>): Long? = remoteConfigFrom(items)["interval"]?.toLongOrNull()

    /**
     * toBooleanStrictOrNull accepts only exactly "true" or "false", so "True" or "1" leaves the
     * setting unchanged.
     */
    fun requestTrackerFrom(items: List<*>): Boolean? = remoteConfigFrom(items)["use_dead_reckoning"]?.toBooleanStrictOrNull()

    fun cartographyManagerFrom(items: List<*>): Boolean? = remoteConfigFrom(items)["preload_info"]?.toBooleanStrictOrNull()

    fun build(
        remoteConfig: Map<String, String>,
        realtimeInterval: LocationRequest.RealtimeUpdateInterval?,
        interval: Long?,
        deadReckoning: Boolean?,
        preloadInfo: Boolean?,
        locationRequest: LocationRequest
    ): LocationRequest {
        // Builds on the given request; each setting is overridden only when its parsed value is
        // non-null.
        val builder = LocationRequest.Builder(locationRequest)
        realtimeInterval?.let { builder.realtimeUpdateInterval(it) }
        interval?.let { builder.interval(it) }
        deadReckoning?.let { builder.useDeadReckoning(it) }
        preloadInfo?.let { builder.preloadInfo(it) }
        remoteConfig["use_ble"]?.toBooleanStrictOrNull()?.let { builder.useBle(it) }
        remoteConfig["use_wifi"]?.toBooleanStrictOrNull()?.let { builder.useWifi(it) }
        return builder.build()
    }
}

/** Applies the fetched remote configuration to the request; a failed fetch keeps it unchanged. */
internal class ResultRequestTask(
    private val callback: RequestFactory.LocationRequestCallback,
    private val locationRequest: LocationRequest
) : ResultHandler<Any?> {
    override fun onSuccess(data: Any?) {
        // Data that is not a list counts as no items, so no setting is overridden.
        val items = data as? List<*> ?: emptyList<Any>()
        val factory = RequestFactory
        callback.onLocationRequestReady(
            factory.build(
                factory.remoteConfigFrom(items), factory.requestManagerFrom(items), factory.requestOptionsFrom(items),
                factory.requestTrackerFrom(items), factory.cartographyManagerFrom(items), locationRequest
            )
        )
    }

    override fun onFailure(error: Error?) {
        // A failed fetch still answers the callback with the original request, so the caller
        // always gets a request.
        callback.onLocationRequestReady(locationRequest)
    }
}

class LocationsCacheSettings {
    var useLocationsCache = false
}

class LocationsCacheConfig {
    /**
     * A volatile reference: a newly assigned settings object is seen by other threads, but changes
     * made inside the object carry no such guarantee.
     */
    @Volatile
    var settings = LocationsCacheSettings()
}

/** The sensors of the running request, read by the scanners and the positioning engine. */
object NavigationConfig {
    /**
     * Each flag is volatile and read on its own, so a reader may see a mix of old and new flags
     * while a request is being applied.
     */
    @JvmField @Volatile var wifiEnabled = true
    @JvmField @Volatile var bleEnabled = true
    @JvmField @Volatile var autoEnableBle = false
    @JvmField @Volatile var motionMode = LocationRequest.MotionMode.BY_FOOT
    @JvmField @Volatile var gpsEnabled = false
    @JvmField @Volatile var compassEnabled = false
    @JvmField @Volatile var gyroscopeEnabled = false
    @JvmField @Volatile var barometerEnabled = false
    @JvmField @Volatile var ignoreWifiThrottling = false
    @JvmField @Volatile var globalBuildingDetectionEnabled = false
}

internal object SdkUtils {
    fun createError(code: Int, message: String?): Error = NotificationFactory.createError(code, message)

    fun createNotification(context: Context, options: ForegroundServiceNotificationOptions?): Notification =
        NotificationFactory.createNotification(context, options)

    @Suppress("DEPRECATION", "MissingPermission")
    fun isBluetoothEnabled(): Boolean = try {
        BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
    } catch (e: SecurityException) {
        false
    }

    /** From Android 13 apps may no longer switch Bluetooth on themselves. */
    fun isAutoEnableBleForbidden(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}

/** The notification of the foreground positioning or calibration service. */
object ForegroundServiceHolder {
    @JvmField @Volatile var notification: Notification? = null
    @JvmField @Volatile var intentBuilder: Notification.Builder? = null
}

/** The last AR pose handed in by the app, and who wants it. */
class ArCoreData {
    var x = 0f
    var y = 0f
    var z = 0f
    var yaw = 0f
    var timestamp = 0L
    /**
     * A fresh object holds zeros and isValid false until a pose is written into it.
     */
    var isValid = false
}

class ArCoreDataHolder private constructor() {
    interface Listener {
        fun onArCoreData(data: ArCoreData?)
    }

    var data: ArCoreData? = null
    val listeners: MutableList<Listener> = CopyOnWriteArrayList()

    companion object {
        // The only instance, since the constructor is private.
        @JvmStatic
        val instance = ArCoreDataHolder()
    }
}

/** The last external location handed in by the app, and who wants it. */
class ExternalLocationHolder private constructor() {
    interface Listener {
        fun onExternalLocation(location: ExternalLocation)
    }

    /**
     * ExternalLocationSource reads and clears this under the holder's lock.
     */
    var lastExternalLocation: ExternalLocation? = null
    val listeners: MutableList<Listener> = CopyOnWriteArrayList()

    companion object {
        private val holder = ExternalLocationHolder()

        @JvmStatic
        fun get() = holder
    }
}

/** The positioning source of the external-locations mode: the latest location the app handed in. */
class ExternalLocationSource private constructor() {
    /**
     * Reads under the holder's monitor, the same lock stop uses, so a read never interleaves with
     * a clear.
     */
    val latestLocation: ExternalLocation?
        get() = ExternalLocationHolder.get().let { synchronized(it) { it.lastExternalLocation } }

    /** Forgets the last location, so a new session waits for a new one. */
    fun stop() {
        synchronized(ExternalLocationHolder.get()) { ExternalLocationHolder.get().lastExternalLocation = null }
    }

    companion object {
        private val source = ExternalLocationSource()

        @JvmStatic
        fun getInstance() = source
    }
}

/** The last location given to the app, and the last one the positioning engine computed. */
class LastKnownLocation {
    /**
     * LocationSessionState sets this for accepted locations only, so throttled positions never
     * reach it.
     */
    @Volatile
    private var last: Location? = null

    fun getLocation(): Location? = last

    fun setLocation(location: Location?) {
        last = location
    }

    companion object {
        /**
         * Static and volatile, so it is shared by every instance, unlike last.
         */
        @JvmStatic
        @Volatile
        var lastServerLocation: Location? = null
    }
}

/** Statuses from the positioning engine to the listener of the running session, on the main thread. */
object LocationStatusNotifier {
    @Volatile
    var listener: LocationListener? = null
    /**
     * Created when the object is first used. Statuses are always delivered later on the main
     * thread, even when notified from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun notifyStatus(status: LocationStatus) {
        // The listener is read once, so a status still goes to the old listener if it changes
        // before the post runs. With no listener, the status is dropped.
        val target = listener ?: return
        handler.post { target.onStatusChanged(status) }
    }
}

/** Hands each message sent to the positioning engine to whoever listens (debug tools). */
class MessageNotifier {
    interface Listener {
        fun onMessage(message: es.zaltaren.sdk.v1.messages.Messages.ZaltarenMessage)
    }

    val listeners: MutableList<Listener> = CopyOnWriteArrayList()

    fun notifyMessageInfo(message: es.zaltaren.sdk.v1.messages.Messages.ZaltarenMessage) {
        // Calls listeners on the caller's thread, over a snapshot of the list.
        for (l in listeners) l.onMessage(message)
    }
}

/** Tracks this text as an event of the given type. */
internal fun String.trackEvent(eventType: String) = IoScope.trackEvent(this, eventType)
