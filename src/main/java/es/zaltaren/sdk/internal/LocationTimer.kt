/*
 * Runs the SDK's two positioning modes. LocationTimer drives an indoor session. startListener
 * records the session's timestamp, listener and route under the object's lock and fetches the
 * buildings. launch makes sure the building's model file is on disk, then run, on the main looper,
 * starts the server dispatcher and forwards each ZALTAREN_POSE broadcast to the current listener,
 * snapped to the route. The timestamp serves as both session id and running flag, so cancel
 * setting it to 0 voids pending starts and ground truth. PositionTimeout, GlobalLocationManager,
 * GlobalStartTask and the two listeners make up the global mode, where a 30-second timer reports
 * USER_NOT_IN_BUILDING unless a first location clears it.
 */
package es.zaltaren.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LegacyZaltarenLocationService
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent
import es.zaltaren.sdk.utils.Handler as ResultHandler
import es.zaltaren.sdk.v1.ZaltarenDataManager
import org.altbeacon.beacon.Identifier
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The beacon identifiers the BLE scanner filters on while positioning. */
internal class BeaconConfigHolder {
    /**
     * Volatile, so a list assigned on one thread is seen by readers on other threads without
     * locking.
     */
    @JvmField
    @Volatile
    var beaconIdentifiers: List<Identifier> = emptyList()
}

/** Ground truth handed in while positioning runs. */
internal class GroundTruthManager(private val owner: LocationTimer) {
    /**
     * Copy-on-write, so the events can be iterated while other threads add more.
     */
    val events: MutableList<GroundTruthEvent> = CopyOnWriteArrayList()

    /** Kept only while a positioning session runs. */
    fun sendGroundTruth(event: GroundTruthEvent): Boolean {
        // The owner's timestamp is 0 when no session runs, so events that arrive before start or
        // after cancel are refused with false.
        if (owner.timestamp <= 0) return false
        events.add(event)
        return true
    }
}

/**
 * The indoor positioning of one session: it finds the requested building, makes sure its
 * positioning model is on disk, starts the dispatcher and the phone provider, and hands the poses
 * they broadcast to the session's listener (snapped to the route when the request is delimited by
 * one). timestamp is the session's start, 0 when stopped.
 */
internal class LocationTimer(@JvmField val mapData: MapDataApi, private val context: Context) {
    @JvmField
    val configHolder = BeaconConfigHolder()
    val groundTruthManager = GroundTruthManager(this)

    /**
     * Volatile because run and GroundTruthManager read it without the lock, while startListener
     * and cancel write it under the lock.
     */
    @Volatile
    var timestamp: Long = 0
    private var listener: LocationListener? = null
    private var buildings: List<Building> = emptyList()
    private var routePoints: List<Point> = emptyList()
    private var delimitedByRoute = false
    private var poseReceiver: BroadcastReceiver? = null
    /**
     * run and every error callback are posted to this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun startListener(request: LocationRequest, listener: LocationListener?, global: Boolean, timestamp: Long) {
        // A null listener makes the whole call do nothing: no session starts and the previous
        // state stays.
        val target = listener ?: return
        synchronized(this) {
            // This value becomes both the running flag and the session id that run later compares
            // against.
            this.timestamp = timestamp
            this.listener = target
            routePoints = request.routePoints
            delimitedByRoute = request.isLocationDelimitedByRoute
        }
        LocationStatusNotifier.listener = target
        val handler = BuildingLocationHandler(this, request, target, timestamp, START_TIMEOUT_MILLIS)
        mapData.fetchBuildings(
            NetworkOptionsImpl.Builder().setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST).build(),
            object : ResultHandler<List<Building>> {
                override fun onSuccess(data: List<Building>) {
                    // The list is stored before the handler sees it, so launch, which looks the
                    // building up in this field, can find it.
                    buildings = data
                    handler.onSuccess(data)
                }

                override fun onFailure(error: Error) {
                    handler.onFailure(error)
                }
            })
    }

    /** A parameters update of the running session: the route that delimits the locations. */
    fun applyLocationRequest(request: LocationRequest) {
        // The update applies only while a session runs. It uses the same lock as snapToRoute's
        // read, so the flag and the route change together.
        val ok = synchronized(this) {
            if (timestamp <= 0) {
                false
            } else {
                delimitedByRoute = request.isLocationDelimitedByRoute
                routePoints = request.routePoints
                true
            }
        }
        // The outcome is always broadcast locally with the route id, and a refusal also carries
        // error code 1.
        val intent = Intent("es.zaltaren.sdk.internal.ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE")
            .putExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_RESULT", ok)
            .putExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_IDENTIFIER", request.routeId)
        if (!ok) {
            intent.putExtra(
                "es.zaltaren.sdk.internal.EXTRA_UPDATE_ERROR",
                NotificationFactory.createError(1, "Positioning is not running") as android.os.Parcelable
            )
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Clearing timestamp makes any run still queued return early because its sessionId no longer
     * matches. Clearing listener drops poses that are still being broadcast.
     */
    fun cancel() {
        synchronized(this) {
            timestamp = 0
            listener = null
        }
        poseReceiver?.let { LocalBroadcastManager.getInstance(context).unregisterReceiver(it) }
        poseReceiver = null
        val dispatcher = Dependencies.serverDispatcher
        // stopServer is called only when the dispatcher reports itself initialized.
        if (dispatcher.initialized) {
            dispatcher.stopServer(true)
        }
        LocationStatusNotifier.listener = null
    }

    private fun launch(timeoutMillis: Long, config: ParcelableConfig, sessionId: Long, listener: LocationListener, request: LocationRequest) {
        // The building is chosen by matching config.label to a building identifier in the list
        // stored by startListener. While that list is still empty, the building is reported as not
        // found (8006).
        val building = buildings.firstOrNull { it.identifier == config.label }
        if (building == null) {
            reportError(this, NotificationFactory.createError(8006, "The building is not found"), listener)
            return
        }
        val external = ZaltarenSdk.configuration().useExternalLocaltions
        // The model is fetched only when external locations are off, the mode is NORMAL and
        // config.name does not name an existing file. A null name counts as missing because
        // File("") is never a file.
        if (!external && config.mode == PositioningMode.NORMAL && !File(config.name ?: "").isFile) {
            val options = NetworkOptionsImpl.Builder().setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST).build()
            // Two steps run in order: first the model info, then the model file through the data
            // manager and modelCache. run is posted only after the file arrives.
            mapData.fetchBuildingModelInfo(building.identifier, options, object : ResultHandler<BuildingModel> {
                override fun onSuccess(model: BuildingModel) {
                    ZaltarenDataManager.getZaltarenDataManager().retrieveModelForBuilding(model, options,
                        ModelRetrievalCallback(Dependencies.modelCache, object : ResultHandler<File> {
                            override fun onSuccess(data: File) {
                                mainHandler.post { run(building, config, sessionId, listener, request) }
                            }

                            override fun onFailure(error: Error) {
                                // Any failure to get the model file is reported as the generic
                                // buildingModelError, while a failure to get the model info is
                                // passed on unchanged.
                                reportError(this@LocationTimer, NotificationFactory.buildingModelError(), listener)
                            }
                        }))
                }

                override fun onFailure(error: Error) {
                    reportError(this@LocationTimer, error, listener)
                }
            })
            return
        }
        // When the model is already present or not needed, run is posted right away, still through
        // mainHandler, so run always executes on the main looper.
        mainHandler.post { run(building, config, sessionId, listener, request) }
    }

    private fun run(building: Building, config: ParcelableConfig, sessionId: Long, listener: LocationListener, request: LocationRequest) {
        // Guards against a stale start: after cancel (timestamp 0), or once a newer session has
        // set another timestamp, this run does nothing.
        if (timestamp != sessionId) return
        // the request as the building completed it (its route for this device when none was given)
        synchronized(this) {
            routePoints = request.routePoints
            delimitedByRoute = request.isLocationDelimitedByRoute
        }
        val dispatcher = Dependencies.serverDispatcher
        dispatcher.initialize(context, building, config)
        dispatcher.updateInterval = request.interval.toInt()
        // The receiver is registered once and kept until cancel. It reads the listener on each
        // broadcast, so it serves whichever session is current.
        if (poseReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val location = intent.getParcelableExtra<Location>("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION")
                        ?: return
                    // The listener is read under the lock. It is null after cancel, so late poses
                    // are dropped.
                    val target = synchronized(this@LocationTimer) { this@LocationTimer.listener } ?: return
                    target.onLocationChanged(snapToRoute(location))
                }
            }
            poseReceiver = receiver
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("ZALTAREN_POSE"))
        }
        dispatcher.startServer(request, true)
        // STARTED is reported directly because run already executes on the main thread.
        listener.onStatusChanged(LocationStatus.STARTED)
    }

    /** With a route, the location moves to the closest point of the route on its floor. */
    private fun snapToRoute(location: Location): Location {
        // Both fields are read under one lock, so a concurrent applyLocationRequest cannot pair
        // the old flag with a new route.
        val (delimited, route) = synchronized(this) { delimitedByRoute to routePoints }
        val here = location.cartesianCoordinate
        if (!delimited || here == null) return location
        // Only route points on the location's floor that have coordinates count, kept in route
        // order so that neighbouring points form segments.
        val floorRoute = route.filter { it.floorIdentifier == location.floorIdentifier && it.cartesianCoordinate != null }
        if (floorRoute.isEmpty()) return location
        // The search starts at the first point, so with a one-point floor route the loop runs zero
        // times and every location moves onto that point. With n points the loop checks n-1
        // segments (3 points give segments 0-1 and 1-2), and the strict < keeps the earlier
        // candidate on ties.
        var best: CartesianCoordinate = floorRoute[0].cartesianCoordinate
        for (i in 0 until floorRoute.size - 1) {
            val candidate = CartesianGeometry.closestPointOnSegment(
                floorRoute[i].cartesianCoordinate, floorRoute[i + 1].cartesianCoordinate, here
            )
            if (CartesianGeometry.distance(candidate, here) < CartesianGeometry.distance(best, here)) best = candidate
        }
        // The geographic coordinate is recomputed from the snapped cartesian point with the
        // dispatcher's converter, so the two agree.
        val converter = Dependencies.serverDispatcher.coordinateConverter
        val point = Point(location.buildingIdentifier, location.floorIdentifier, converter.toCoordinate(best), best)
        // Time, provider, accuracy, quality, device id and custom fields are carried over, so only
        // the position changes.
        val builder = Location.Builder(location.time, location.provider, point, location.accuracy)
            .quality(location.quality).deviceId(location.deviceId).customFields(location.customFields)
        // The bearing is copied only when the original location has one.
        location.bearing?.let { builder.cartesianBearing(location.cartesianBearing, it, location.bearingQuality) }
        return builder.build()
    }

    companion object {
        /**
         * This 30-second value is passed to BuildingLocationHandler and also arms the global
         * mode's first-location timeout in GlobalStartTask.
         */
        const val START_TIMEOUT_MILLIS = 30_000L

        @JvmStatic
        fun reportError(locator: LocationTimer, error: Error, listener: LocationListener) {
            // The error is posted to the main looper, so onError runs on the main thread whichever
            // thread reported the failure.
            locator.mainHandler.post { listener.onError(error) }
        }

        @JvmStatic
        fun startPositioning(
            owner: LocationTimer,
            timeoutMillis: Long,
            config: ParcelableConfig,
            sessionId: Long,
            listener: LocationListener,
            request: LocationRequest
        ) {
            // A static entry point that forwards to the private launch.
            owner.launch(timeoutMillis, config, sessionId, listener, request)
        }
    }
}

/**
 * Global (indoor and outdoor) positioning: the legacy location service started on the timeout's
 * handler, with a timeout for the first location.
 */
internal class PositionTimeout(context: Context) {
    @Volatile
    var startTimestamp = 0L
    val manager = GlobalLocationManager(context)
    var listener: PositionTimeoutListener? = null
    var startTask: Runnable? = null
    val handler = Handler(Looper.getMainLooper())
    @Volatile
    var startTime = 0L
    /**
     * Reports USER_NOT_IN_BUILDING only if startTime is still nonzero, which means no location has
     * arrived since GlobalStartTask armed it. PositionTimeoutListener sets it back to 0 on the
     * first location.
     */
    val timeoutRunnable = Runnable {
        if (startTime > 0) {
            listener?.onStatusChanged(LocationStatus.USER_NOT_IN_BUILDING)
        }
    }
    val callback = Cancel()

    inner class Cancel {
        // Clears the start timestamp, removes the start task if it has not run yet, and stops the
        // manager's detector, service and update receiver.
        fun cancel() {
            startTimestamp = 0
            startTask?.let { handler.removeCallbacks(it) }
            manager.cancel()
        }
    }
}

/** Runs the legacy location service of the global mode and takes request updates by broadcast. */
internal class GlobalLocationManager(val context: Context) {
    val appContext: Context? = context.applicationContext
    var legacyService: LegacyZaltarenLocationService? = null
    var callback: LegacyLocationCallback? = null
    /** Trainer geofences of the outdoor part, loaded by TrainerLoadHandler. */
    var geofencePolygons: GeofencePolygons? = null
    private var updateReceiver: BroadcastReceiver? = null
    private var detector: BuildingDetector? = null

    /**
     * Returns false while no legacy service is set.
     */
    fun isRunning(): Boolean = legacyService?.isRunning == true

    fun start(request: LocationRequest, timestamp: Long) {
        // Unless both the service and the callback are set, start returns without doing anything.
        val service = legacyService ?: return
        val listener = callback ?: return
        // Registered once; later starts reuse the receiver until cancel removes it.
        if (updateReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    intent.getParcelableExtra<LocationRequest>("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST")?.let {
                        // Forwarded requests go to the indoor manager's applyLocationRequest,
                        // which broadcasts whether the update was applied.
                        Dependencies.indoorLocationManager.applyLocationRequest(it)
                    }
                }
            }
            updateReceiver = receiver
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
            ContextCompat.registerReceiver(
                context, receiver, IntentFilter("updateLocationRequestIntent"), ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // A blank building id with detection enabled defers the start until a building is
        // detected. The detected id then replaces the blank one in a copy of the request.
        if (request.buildingIdentifier.isBlank() && NavigationConfig.globalBuildingDetectionEnabled) {
            detectBuilding { id -> service.start(LocationRequest.Builder(request).buildingIdentifier(id).build(), listener, timestamp) }
        } else {
            service.start(request, listener, timestamp)
        }
    }

    /** Without a building, the one whose access points the Wi-Fi scans hear starts positioning. */
    private fun detectBuilding(onDetected: (String) -> Unit) {
        val modelAps = Dependencies.locationDatabase.modelAps
        Dependencies.mapDataApi.fetchModelAps(
            NetworkOptionsImpl.Builder().setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST).build(),
            object : ResultHandler<List<AccessPointMapping>> {
                override fun onSuccess(data: List<AccessPointMapping>) {
                    // The table is refreshed before the scanner is created, so its lookups use the
                    // new mappings.
                    modelAps.replaceAll(data)
                    Handler(Looper.getMainLooper()).post {
                        val scanner = BuildingScanner(Dependencies.sensorScanner, modelAps)
                        // A detection starts the service only while a callback is still set and
                        // the service is not running, so a detection after cancel, or a repeated
                        // one, does not start it again.
                        scanner.onDetected = { id -> if (callback != null && !isRunning()) onDetected(id) }
                        detector = BuildingDetector(scanner).also { it.start() }
                    }
                }

                override fun onFailure(error: Error) {
                    // A failed fetch reaches the callback only if it has not been cleared, and no
                    // detector is created.
                    callback?.onError(error)
                }
            })
    }

    fun cancel() {
        detector?.stop()
        detector = null
        legacyService?.stop()
        callback = null
        // Unregistered on the same context it was registered on.
        updateReceiver?.let { context.unregisterReceiver(it) }
        updateReceiver = null
    }
}

/** Starts the global mode's service for a request on a later loop turn. */
internal class GlobalStartTask(
    private val timeout: PositionTimeout,
    private val request: LocationRequest,
    private val requestTimestamp: Long
) : Runnable {
    override fun run() {
        // startTime is set before the timeout is armed so that timeoutRunnable treats the start as
        // pending. If no location arrives within 30000 ms, USER_NOT_IN_BUILDING is reported.
        timeout.startTime = System.currentTimeMillis()
        timeout.handler.postDelayed(timeout.timeoutRunnable, LocationTimer.START_TIMEOUT_MILLIS)
        timeout.manager.start(request, requestTimestamp)
    }
}

/** The global mode's listener: a location clears the first-location timeout. */
internal class PositionTimeoutListener(private val timeout: PositionTimeout, private val listener: LocationListener?) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // The first location disarms the timeout: startTime goes to 0 and the queued runnable is
        // removed.
        timeout.startTime = 0
        timeout.handler.removeCallbacks(timeout.timeoutRunnable)
        listener?.onLocationChanged(location)
    }

    override fun onStatusChanged(status: LocationStatus) {
        listener?.onStatusChanged(status)
    }

    override fun onError(error: Error) {
        notifyError(error)
    }

    fun notifyError(error: Error) {
        listener?.onError(error)
    }
}

/** What the legacy service reports, passed on to the global mode's listener. */
internal class LegacyLocationCallback(
    private val manager: GlobalLocationManager,
    private val timeoutListener: PositionTimeoutListener
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // The identity check drops reports from a callback that has been replaced, or cleared to
        // null by cancel.
        if (manager.callback === this) timeoutListener.onLocationChanged(location)
    }

    override fun onStatusChanged(status: LocationStatus) {
        if (manager.callback === this) timeoutListener.onStatusChanged(status)
    }

    override fun onError(error: Error) {
        if (manager.callback === this) timeoutListener.notifyError(error)
    }
}
