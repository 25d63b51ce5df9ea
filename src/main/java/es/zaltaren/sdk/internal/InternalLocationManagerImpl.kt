/*
 * Coordinates one location session: a start request is delayed 500 ms, turned into a ready request
 * (with or without remote config), validated, stored in shared configuration and then run inside a
 * bound positioning service. Public calls go to startPositioning, which posts dispatchRequest;
 * that reaches applyLocationRequest, which posts serviceBindTask to start and bind the service,
 * and onServiceConnected then hands the timers and session state to the service. Locations,
 * statuses and errors come back through this object's LocationListener methods and go first to
 * event observers, whose exceptions are caught, then to registered listeners. Route parameter
 * updates wait in pendingUpdates until a local broadcast reports their result, and
 * cleanUpResources undoes the receivers, realtime updates and service binding.
 */
package es.zaltaren.sdk.internal

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.ExternalArData
import es.zaltaren.sdk.location.ExternalLocation
import es.zaltaren.sdk.location.GeofenceListener
import es.zaltaren.sdk.location.InternalLocationManager
import es.zaltaren.sdk.location.LegacyZaltarenLocationService
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationParametersUpdate
import es.zaltaren.sdk.location.LocationParametersUpdateListener
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.ShareLiveLocationOptions
import es.zaltaren.sdk.location.internal.FGPositioningService
import es.zaltaren.sdk.location.internal.PositioningService
import es.zaltaren.sdk.model.cartography.BuildingInfo
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.model.location.groundtruth.GroundTruthEvent
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Implements the public manager and also listens to the session it drives: this is passed to
 * LocationSessionState, and onServiceConnected makes locationState the service's listener. state,
 * startState, serviceBound and positioningService are read and written from the caller thread, the
 * handler tasks and the service callbacks.
 */
internal class InternalLocationManagerImpl(
    private val indoorLocationManager: LocationTimer,
    private val indoorOutdoorLocationManager: PositionTimeout,
    private val realtimeUpdater: LocationUpdatesController,
    private val connectivityRegistration: ConnectivityRegistration,
    private val validators: LocationValidators,
    private var context: Context
) : InternalLocationManager, LocationListener, ConnectivityReceiver.Listener {
    /**
     * Set to the wall-clock time in milliseconds each time applyLocationRequest accepts a new
     * request; passed to the location timer or GlobalStartTask when the service connects.
     */
    private var requestTimestamp: Long = 0
    /**
     * Concurrent set, so adding a listener twice keeps one copy and the notify loops can iterate
     * while another thread adds or removes listeners.
     */
    private val locationListeners = Collections.newSetFromMap(ConcurrentHashMap<LocationListener, Boolean>())
    /**
     * Observers get each request start, location, status and error before the listeners; every
     * notify loop catches an observer's exception and hands it back to that same observer's
     * onException.
     */
    private val eventObservers = LocationEventObservers()
    /**
     * Turns the result broadcast for a queued parameter update into a callback. The result is
     * matched to the first pending update whose routeId equals the broadcast identifier, which is
     * then no longer pending. An identifier of 0, or one with no pending match, is ignored.
     * Listener callbacks are always posted to the main looper.
     */
    private val locationUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val updateResult = intent.getBooleanExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_RESULT", false)
            val id = intent.getIntExtra("es.zaltaren.sdk.internal.EXTRA_UPDATE_IDENTIFIER", 0)
            if (id == 0) {
                return
            }
            // An empty PendingUpdate works as the not-found marker; the routeId check below relies
            // on its update having routeId 0.
            var update = PendingUpdate()
            for (u in pendingUpdates) {
                if (u.update.routeId == id) {
                    update = u
                    break
                }
            }
            if (update.update.routeId == 0) {
                return
            }
            // Removing the entry before posting means a repeated broadcast with the same
            // identifier finds no match and is dropped.
            pendingUpdates.remove(update)
            if (updateResult) {
                Handler(Looper.getMainLooper()).post(ApplyUpdateRunnable(update))
            } else {
                // When the broadcast has no error extra, getParcelableExtra returns null and that
                // null is passed on to ErrorUpdateRunnable.
                val error = intent.getParcelableExtra<Error>("es.zaltaren.sdk.internal.EXTRA_UPDATE_ERROR")
                Handler(Looper.getMainLooper()).post(ErrorUpdateRunnable(update, error))
            }
        }
    }
    /**
     * Assigned in init from the constructor context; carries the parameter-update result
     * broadcasts to locationUpdateReceiver.
     */
    private val localBroadcastManager: LocalBroadcastManager
    /**
     * The no-argument Handler uses the looper of the thread that builds this object, so the
     * delayed start and serviceBindTask run on that thread.
     */
    private val handler = Handler()
    /**
     * Holds the dispatch posted by startPositioning; stopUpdates removes it, so a stop within the
     * 500 ms delay keeps the request from ever being applied.
     */
    private var delayedStartTask: Runnable? = null
    /**
     * Last request accepted by applyLocationRequest, stored without its notification; queueUpdate
     * and realtimeUpdateInterval dereference it with !!, so they need a request to have been
     * applied.
     */
    private var locationRequest: LocationRequest? = null
    /**
     * STARTING or STARTED makes isRunning true; set to STARTED when the service connects or a
     * location arrives, and to STOPPED by cleanUpResources.
     */
    private var state = LocationState.STOPPED

    /**
     * Holds the active request, displacement, interval and geofence listeners; its locationRequest
     * being null is what tells the bind task and onServiceConnected that the session was stopped
     * meanwhile.
     */
    private val locationState = LocationSessionState(this)
    /**
     * STARTED from a start call until dispatchRequest finishes, which makes further start calls
     * return early; stopUpdates sets STOPPED during its teardown and null afterwards.
     */
    private var startState: LocationState? = null
    /**
     * Created in init; its sharing flag keeps startShareLiveLocation from starting a second
     * sharing period.
     */
    private val shareLiveLocation: LiveLocationSharer

    // Positioning service binding
    private var positioningService: PositioningService? = null
    /**
     * True from the bindService call until an unbind; serviceBindTask waits while it is set, and
     * onServiceConnected only unbinds when it is.
     */
    private var serviceBound = false
    /**
     * Updates sent to the engine and awaiting their result broadcast; cleared each time a new
     * request is applied, so results for older updates then find no match and are ignored.
     */
    private val pendingUpdates = ArrayList<PendingUpdate>()

    /**
     * Builds a LOCATION-domain error whose code is taken from LocationErrorCode, so the
     * parameter-update checks report 1 when stopped and 2 for bad arguments.
     */
    private fun createError(code: LocationErrorCode, message: String?): Error {
        val error = ErrorInfo.Builder()
        error.domain = Error.Domain.LOCATION
        error.code = code.code
        error.message = message
        return ErrorInfo(error)
    }

    /**
     * Reads message.position x, y, z, message.eulerRotation y as yaw and message.timestamp from
     * the raw JSON, then publishes the result to the shared ArCoreDataHolder. Null input does
     * nothing; a missing key or malformed JSON throws inside the try, so the holder keeps its
     * previous data and no listener is called.
     */
    override fun addExternalArData(arCoreData: ExternalArData?) {
        if (arCoreData != null) {
            val data = ArCoreData()
            val jsonString = arCoreData.rawJsonString
            try {
                val json = JSONObject(jsonString)
                val message = json.getJSONObject("message")
                val positionJson = message.getJSONObject("position")
                val rotationJson = message.getJSONObject("eulerRotation")
                data.x = positionJson.getDouble("x").toFloat()
                data.y = positionJson.getDouble("y").toFloat()
                data.z = positionJson.getDouble("z").toFloat()
                data.yaw = rotationJson.getDouble("y").toFloat()
                data.timestamp = message.getLong("timestamp")
                data.isValid = true

                val holder = ArCoreDataHolder.instance
                // Listeners run while the holder's lock is held, so each sees the data just stored
                // and a concurrent publisher waits until they all return.
                synchronized(holder) {
                    holder.data = data
                    for (listener in holder.listeners) {
                        listener.onArCoreData(holder.data)
                    }
                }
            } catch (e: Exception) {
                data.isValid = false
            }
        }
    }

    /**
     * Stores the location as the holder's latest and notifies its listeners under the holder's
     * lock; null input is ignored.
     */
    override fun addExternalLocation(externalLocation: ExternalLocation?) {
        if (externalLocation != null) {
            val holder = ExternalLocationHolder.get()
            synchronized(holder) {
                holder.lastExternalLocation = externalLocation
                for (listener in holder.listeners) {
                    listener.onExternalLocation(externalLocation)
                }
            }
        }
    }

    @Synchronized
    override fun isRunning(): Boolean {
        return state == LocationState.STARTING || state == LocationState.STARTED
    }

    @Synchronized
    private fun hasActiveUpdates(): Boolean {
        var updatesEnabled: Boolean
        synchronized(indoorLocationManager) { updatesEnabled = indoorLocationManager.timestamp > 0 }

        if (updatesEnabled) {
            return true
        }
        // The negated expression equals startTimestamp > 0 or the manager running; either alone
        // counts as active.
        synchronized(indoorOutdoorLocationManager) { updatesEnabled = !(indoorOutdoorLocationManager.startTimestamp <= 0 && !indoorOutdoorLocationManager.manager.isRunning()) }

        return updatesEnabled
    }

    /**
     * Hands this session's listener and both timers to the connected service and starts the engine
     * chosen by the request; a disconnection only drops the service reference.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as PositioningService.LocalBinder
            val boundService = binder.positioningService
            positioningService = boundService

            val requestToStart = locationState.locationRequest

            // A stop that happened while binding leaves no request, so the connection is released
            // and the service told to stop instead of starting positioning.
            if (requestToStart == null) {
                if (serviceBound) {
                    context.unbindService(this)
                    serviceBound = false

                    PositioningService.stopService(context)
                }
                return
            }

            // The service reports locations through locationState, not through this object
            // directly.
            boundService.locationListener = locationState

            boundService.locationTimer = indoorLocationManager
            boundService.positionTimeout = indoorOutdoorLocationManager

            // In foreground mode a partial wake lock is acquired and stored in the service utils;
            // with avoidDoze the doze task is removed and posted again, so only one copy is
            // queued.
            if (requestToStart.useForegroundService()) {
                val obeyDoze = requestToStart.avoidDoze()
                // Keep the CPU awake while positioning in the foreground service
                val serviceUtils = boundService.serviceUtils()
                val wakeLock = (serviceUtils.context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag")
                serviceUtils.wakeLock = wakeLock
                wakeLock.acquire()
                if (obeyDoze) {
                    val dozeUtils = boundService.serviceUtils()
                    val listener = boundService.locationListener
                    synchronized(dozeUtils) {
                        dozeUtils.locationListener = listener
                        dozeUtils.handler.removeCallbacks(dozeUtils.dozeTask)
                        dozeUtils.handler.post(dozeUtils.dozeTask)
                    }
                }
            }

            // Wires the global timeout to report through a PositionTimeoutListener and gives its
            // manager a new LegacyZaltarenLocationService; a manager already running gets error
            // 8000 instead of a callback, and a manager without an app context is left unchanged.
            val positionTimeout = boundService.positionTimeout
            if (positionTimeout != null) {
                val listener = boundService.locationListener
                synchronized(positionTimeout) {
                    val timeoutListener = PositionTimeoutListener(positionTimeout, listener)
                    positionTimeout.listener = timeoutListener
                    val manager = positionTimeout.manager
                    val managerContext = manager.appContext
                    if (managerContext != null) {
                        manager.legacyService = LegacyZaltarenLocationService(managerContext)
                        if (manager.isRunning()) {
                            timeoutListener.notifyError(
                                SdkUtils.createError(
                                    8000,
                                    "The Positioning Service is already running, please stop it first"
                                )
                            )
                        } else {
                            manager.callback = LegacyLocationCallback(manager, timeoutListener)
                        }
                    }
                }
            }

            // Indoor mode starts the location timer directly with requestTimestamp; global mode
            // stamps the timeout and posts GlobalStartTask with zero delay, so it runs as a
            // separate message on the timeout's handler rather than inline here.
            if (!requestToStart.useGlobalLocation()) {
                boundService.locationTimer?.startListener(
                    requestToStart,
                    boundService.locationListener,
                    false,
                    requestTimestamp
                )
            } else {
                val globalTimeout = boundService.positionTimeout
                if (globalTimeout != null) {
                    synchronized(globalTimeout) {
                        globalTimeout.startTimestamp = System.currentTimeMillis()
                        val startTask = GlobalStartTask(globalTimeout, requestToStart, requestTimestamp)
                        globalTimeout.startTask = startTask
                        globalTimeout.handler.postDelayed(startTask, 0)
                    }
                }
            }
            // The state becomes STARTED once the engine start has been issued, before any location
            // has arrived.
            state = LocationState.STARTED
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // serviceBound is left set here, so cleanup or a new request will still call
            // unbindService.
            positioningService = null
        }
    }

    /**
     * Starts the positioning service, foreground or plain, and binds to it. It returns at once if
     * the session was stopped, and while an earlier binding is still marked it posts itself again
     * every 500 ms until cleanup or a new request clears serviceBound.
     */
    private val serviceBindTask = object : Runnable {
        override fun run() {
            if (locationState.locationRequest == null) {
                return
            }

            if (serviceBound) {
                handler.postDelayed(this, 500)
                return
            }

            // Binding targets PositioningService in both modes, even when FGPositioningService was
            // the one started.
            val serviceIntent = Intent(Dependencies.context, PositioningService::class.java)
            val context = Dependencies.context
            val useForegroundService = locationState.locationRequest!!.useForegroundService()
            if (useForegroundService) {
                val foregroundServiceIntent = Intent(context, FGPositioningService::class.java)
                foregroundServiceIntent.putExtra(
                    "es.zaltaren.sdk.EXTRA_USE_FOREGROUND_SERVICE",
                    true
                )
                try {
                    val runState = PositioningService.runState
                    // The started and stopped flags are set together with the start call under the
                    // runState lock.
                    synchronized(runState) {
                        runState.started = true
                        runState.stopped = false
                        ContextCompat.startForegroundService(context, foregroundServiceIntent)
                    }
                } catch (e: Exception) {
                    // A failed foreground start resets runState.started and reports error 8014
                    // with the exception message to locationState; binding still goes ahead below.
                    PositioningService.runState.started = false
                    foregroundServiceIntent.putExtra(
                        "es.zaltaren.sdk.EXTRA_FOREGROUND_SERVICE_NOT_ALLOWED",
                        true
                    )
                    locationState.onError(SdkUtils.createError(8014, e.message))
                }
            } else {
                try {
                    context.startService(Intent(context, PositioningService::class.java))
                } catch (e: IllegalStateException) {
                    // An IllegalStateException from startService, as Android raises for background
                    // service starts, becomes error 8010 and binding still goes ahead.
                    locationState.onError(SdkUtils.createError(8010, e.message))
                }
            }

            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows later, on
            // the main thread.
            Dependencies.context.bindService(serviceIntent,
                serviceConnection,
                Context.BIND_AUTO_CREATE)
            serviceBound = true
        }
    }

    /**
     * Undoes what applyLocationRequest set up: the result receiver, realtime updates, the
     * connectivity listener, the session request, the service binding and any queued bind task,
     * then reports STOPPED. Both stopUpdates and notifyError run it.
     */
    private fun cleanUpResources() {
        localBroadcastManager.unregisterReceiver(locationUpdateReceiver)
        if (locationRequest != null) {
            // Realtime updates are only stopped when a request was applied and its interval is not
            // NEVER.
            if (realtimeUpdateInterval() != LocationRequest.RealtimeUpdateInterval.NEVER) {
                stopRealtimeLocationUpdates()
            }
        }
        // Stop listening to time settings changes
        val registration = connectivityRegistration
        registration.listener = null
        // The receiver is created by applyLocationRequest; this !! requires that to have happened
        // before any cleanup.
        val receiver = registration.receiver!!
        val listeners = receiver.listeners
        if (listeners != null && listeners.contains(registration)) {
            listeners.remove(registration)
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as on a repeated stop; that case is ignored.
        try {
            registration.context.unregisterReceiver(registration.receiver)
        } catch (e: IllegalArgumentException) {
        }
        // Stop internal location flow
        locationState.locationRequest = null
        state = LocationState.STOPPED
        if (positioningService != null) {
            positioningService?.stop()
        }
        if (serviceBound) {
            context.unbindService(serviceConnection)
            serviceBound = false
        }
        handler.removeCallbacks(serviceBindTask)
        // Stop foreground service
        PositioningService.stopService(Dependencies.context)

        // Called from notifyError, this STOPPED reaches the listeners before their onError.
        notifyStatus(LocationStatus.STOPPED)
    }

    private fun realtimeUpdateInterval(): LocationRequest.RealtimeUpdateInterval {
        return locationRequest!!.realtimeUpdateInterval
    }


    override fun getLocationRequest(): LocationRequest? {
        return locationState.locationRequest
    }

    /**
     * Any location arriving marks the session STARTED, even before onServiceConnected has done so.
     */
    override fun onLocationChanged(location: Location) {
        state = LocationState.STARTED
        notifyLocation(location)
    }

    /**
     * STARTING never downgrades a session that is already STARTING or STARTED; statuses other than
     * the three states only get forwarded.
     */
    override fun onStatusChanged(status: LocationStatus) {
        when (status) {
            LocationStatus.STARTING -> if (!isRunning()) {
                state = LocationState.STARTING
            }
            LocationStatus.STARTED -> state = LocationState.STARTED
            LocationStatus.STOPPED -> state = LocationState.STOPPED
            else -> {}
        }
        notifyStatus(status)
    }

    override fun removeAllGeofenceListeners() {
        locationState.geofenceListener = null
        locationState.geofenceListeners.clear()
    }

    override fun removeGeofenceListener(listener: GeofenceListener?) {
        // Null throws; once the last listener is removed, the single geofenceListener field is
        // cleared as well.
        if (listener == null) {
            throw IllegalArgumentException("geofenceListener was null")
        }
        locationState.geofenceListeners.remove(listener)
        if (locationState.geofenceListeners.isEmpty()) {
            locationState.geofenceListener = null
        }
    }

    override fun sendGroundTruth(x: Float, y: Float, floorId: Int): Boolean {
        // Returns false without sending while no service is connected; otherwise returns whatever
        // the ground-truth manager reports.
        if (positioningService != null) {
            val groundTruthEvent = GroundTruthEvent(x, y, floorId)
            return indoorLocationManager.groundTruthManager.sendGroundTruth(groundTruthEvent)
        }
        return false
    }

    /**
     * Replaces every geofence listener with this one; null just clears them all.
     */
    override fun setGeofenceListener(listener: GeofenceListener?) {
        locationState.geofenceListener = null
        locationState.geofenceListeners.clear()
        if (listener != null) {
            locationState.addGeofenceListener(listener)
        }
    }

    /**
     * Starts live sharing only while positioning runs, no sharing is active and the options carry
     * a realtime interval. The current interval and options are stored on the sharer first. With a
     * current interval other than null or NEVER, the new one must be strictly smaller: current 10
     * and new 5 starts sharing, new 10 or 20 returns.
     */
    override fun startShareLiveLocation(options: ShareLiveLocationOptions?) {
        val currentRealtimeUpdateInterval = locationState.locationRequest?.realtimeUpdateInterval
        val sharer = shareLiveLocation
        if (ZaltarenSdk.locationManager().isRunning && !sharer.sharing) {
            sharer.currentInterval = currentRealtimeUpdateInterval
            sharer.options = options
            val newInterval = options?.realtimeInterval
            if (options != null && newInterval != null) {
                val currentInterval = sharer.currentInterval
                if (currentInterval != null && currentInterval != LocationRequest.RealtimeUpdateInterval.NEVER) {
                    if (currentInterval == sharer.options?.realtimeInterval) {
                        return
                    }
                    // Only a faster interval than the current one replaces it
                    if (newInterval.interval >= sharer.currentInterval!!.interval) {
                        return
                    }
                }
                sharer.sharing = true
                // Realtime updates are disabled, re-enabled and started again so they run at the
                // sharing interval.
                Dependencies.locationUpdates.disable()
                val locationUpdates = Dependencies.locationUpdates
                (locationUpdates as LocationUpdatesControllerImpl).enabled = true
                locationUpdates.start(options.realtimeInterval, Dependencies.context)
                // The sharer's stopTask ends sharing after durationMinutes; 15 minutes posts it 15
                // × 60 × 1000 = 900000 ms later.
                sharer.handler.postDelayed(sharer.stopTask, (options.durationMinutes * 60 * 1000).toLong())
            }
        }
    }

    private fun stopRealtimeLocationUpdates() {
        realtimeUpdater.disable()
    }

    /**
     * Devices-to-follow updates replace the followed set at once and are confirmed. Other updates
     * need a non-zero route id; non-delimited ones are queued directly, route-delimited ones first
     * fetch the building to fill in and check their points. Each rejection goes to
     * listener.onError and queues nothing.
     */
    override fun updateLocationParameters(
        update: LocationParametersUpdate,
        listener: LocationParametersUpdateListener
    ) {
        if (!hasActiveUpdates()) {
            listener.onError(
                createError(
                    LocationErrorCode.LOCATION_SYSTEM_STOPPED,
                    "Trying to update location system when it is stopped. Use requestLocationUpdates instead to start it."
                )
            )
            return
        }

        if (update.updateDevicesToFollow) {
            for (devicesToFollow in update.devicesToFollow) {
                // Each identifier must be digits only, because matches needs the whole string to
                // fit: "123" passes, "12a" and "" fail, and the first bad one rejects the whole
                // update with code 2.
                if (devicesToFollow.isEmpty() || !devicesToFollow.matches("\\d+".toRegex())) {
                    val error = ErrorInfo.Builder()
                    error.code = 2
                    error.domain = Error.Domain.LOCATION
                    error.message =
                        "Device identifier must be a string that contains digits and must not be empty. "
                    listener.onError(ErrorInfo(error))
                    return
                }
            }
            // Update devices to follow
            val contractor = Dependencies.locationUpdates
            val devicesToFollow = update.getDevicesToFollow()
            // Identifiers become longs and replace the followed set under the realtime state's
            // lock; toLong throws NumberFormatException for digit strings beyond the Long range.
            val realtimeState = (contractor as LocationUpdatesControllerImpl).realtimeState
            synchronized(realtimeState) {
                realtimeState.devicesToFollow.clear()
                for (device in devicesToFollow) {
                    realtimeState.devicesToFollow.add(device.toLong())
                }
            }
            listener.onApplied(update)
            return
        }

        // Only 0 is rejected; the result broadcast matches updates by this id, and an id of 0
        // there means no update.
        if (update.getRouteId() == 0) {
            listener.onError(
                createError(
                    LocationErrorCode.INVALID_ARGUMENTS,
                    "Invalid route identifier. Must be greated than 0"
                )
            )
            return
        }

        if (!update.isLocationDelimitedByRoute()) {
            queueUpdate(update, listener)
            return
        }

        if (update.buildingIdentifier.isEmpty()) {
            listener.onError(
                createError(
                    LocationErrorCode.INVALID_ARGUMENTS,
                    "Building identifier property is empty"
                )
            )
            return
        }

        // Cache first and without images, since only the building's geometry and route points are
        // needed here.
        val networkOptions = NetworkOptionsImpl.Builder()
            .setPreloadImages(false)
            .setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST)
            .build()
        Dependencies.dataManager.fetchBuilding(update.buildingIdentifier,
            networkOptions,
            object : es.zaltaren.sdk.utils.Handler<BuildingInfoImpl> {
                override fun onSuccess(data: BuildingInfoImpl) {
                    var update = update
                    val result: BuildingInfo = data
                    // In case no route points have been set, obtain them from the building for this device
                    if (update.routePoints.size == 0) {
                        val deviceID = ZaltarenSdk.getDeviceID()
                        val routePoints: List<Point> =
                            result.building.routePointsForDevice(deviceID)
                        if (routePoints.size > 0) {
                            update = LocationParametersUpdate.Builder(update).addRoutePoints(routePoints)
                                .build()
                        } else {
                            listener.onError(
                                createError(
                                    LocationErrorCode.INVALID_ARGUMENTS,
                                    "Unable to find a route to follow. Add poins to the update of configure them on dashboard."
                                )
                            )
                            return
                        }
                    }
                    // Every point must lie inside the building; a single point outside rejects the
                    // whole update.
                    for (point in update.routePoints) {
                        if (!result.containsPoint(point)) {
                            listener.onError(
                                createError(
                                    LocationErrorCode.INVALID_ARGUMENTS,
                                    "Invalid points included. Points must be indoors, they have to include a valid floor and the need to be inside the building dimensions."
                                )
                            )
                            return
                        }
                    }

                    // Queue the update
                    queueUpdate(update, listener)
                }

                // A failed fetch is reported as INVALID_ARGUMENTS with a fixed message; the fetch
                // error itself is not forwarded.
                override fun onFailure(error: Error) {
                    listener.onError(
                        createError(
                            LocationErrorCode.INVALID_ARGUMENTS,
                            "Unable to find building with this identifier. A network error is also possible; in that case try it later"
                        )
                    )
                }
            })
    }

    /**
     * Turns a ready request into a running session: notifies observers, rejects invalid setups,
     * resolves the foreground notification, stores the request and sensor settings, re-registers
     * the result receiver, restarts the service through serviceBindTask and registers for time
     * settings changes. A request equal to the current session request stops right after the cache
     * setting is saved.
     */
    private fun applyLocationRequest(locationRequest: LocationRequest) {
        var locationRequest = locationRequest
        for (observer in eventObservers.listeners) {
            try {
                observer.onRequestStarted(locationRequest)
            } catch (e: Exception) {
                observer.onException(e)
            }
        }

        // Global mode together with external locations is refused; notifyError also runs the full
        // cleanup.
        if (locationRequest.useGlobalLocation() && ZaltarenSdk.configuration().useExternalLocaltions) {
            notifyError(SdkUtils.createError(8011, "Global mode does not work with the external locations enabled"))
            return
        }

        // Validate the request locally
        if (!ZaltarenSdk.configuration().useExternalLocaltions) {
            // Validators run in order: the first failing one that has an error stops the request,
            // while a failing one without an error only ends validation and the request goes on.
            for (validator in validators.validators) {
                if (!validator.validate(locationRequest)) {
                    val error = validator.error
                    if (error != null) {
                        notifyError(error)
                        return
                    }
                    break
                }
            }
        }

        // An app targeting Oreo or later must supply a channel id on its notification, or
        // NotificationChannelException is thrown out of this method. If the package lookup fails,
        // targetSdkVersion stays 0 and that check is skipped. Without a notification, one is built
        // from the request's options.
        var notification: Notification? = null
        if (locationRequest.useForegroundService()) {
            notification = locationRequest.foregroundServiceNotification
            if (notification != null) {
                val appInfo: ApplicationInfo
                var targetSdkVersion = 0
                try {
                    val packageManager =
                        context.packageManager
                    val packageName = context.packageName
                    appInfo = packageManager.getApplicationInfo(packageName, 0)
                    targetSdkVersion = appInfo.targetSdkVersion
                } catch (ex: PackageManager.NameNotFoundException) {
                }
                if (targetSdkVersion >= Build.VERSION_CODES.O) {
                    if (notification.channelId.isNullOrEmpty()) {
                        throw NotificationChannelException("Notification does not have a channel id, which is mandatory on Android Oreo and later. Please create one")
                    }
                }
            } else {
                notification = SdkUtils.createNotification(
                    context,
                    locationRequest.foregroundServiceNotificationOptions
                )
                locationRequest = LocationRequest.Builder(locationRequest)
                    .foregroundServiceNotification(notification)
                    .build()
            }
        }

        // The notification is kept in ForegroundServiceHolder and removed from the stored request,
        // so the request compared and stored below never carries it.
        ForegroundServiceHolder.notification = notification

        val newLocationRequest = LocationRequest.Builder(locationRequest)
            .foregroundServiceNotification(null)
            .build()

        this.locationRequest = newLocationRequest

        val cacheSettings = LocationsCacheSettings()
        cacheSettings.useLocationsCache = newLocationRequest.useLocationsCache()
        Dependencies.locationsCacheConfig.settings = cacheSettings

        // Same request as the running session, so the service is left as it is.
        if (newLocationRequest == locationState.locationRequest) {
            return
        }

        val now = System.currentTimeMillis()
        // One timestamp is shared by the realtime controller and, once the service connects, the
        // engine start.
        requestTimestamp = now

        val contractor = realtimeUpdater as LocationUpdatesControllerImpl
        contractor.timestamp = now

        // Set up real-time location updates
        contractor.enabled =
            newLocationRequest.realtimeUpdateInterval != LocationRequest.RealtimeUpdateInterval.NEVER
        // Realtime is enabled unless the interval is NEVER, and start is called with the request's
        // interval either way.
        contractor.useGlobalLocation = newLocationRequest.useGlobalLocation()
        realtimeUpdater.start(newLocationRequest.realtimeUpdateInterval, context)
        locationState.locationRequest = newLocationRequest
        locationState.smallestDisplacement = newLocationRequest.smallestDisplacement
        locationState.interval = newLocationRequest.interval

        // Save sensor configuration
        NavigationConfig.wifiEnabled = locationRequest.useWifi()
        NavigationConfig.bleEnabled = locationRequest.useBle()
        NavigationConfig.autoEnableBle = locationRequest.autoEnableBleDuringPositioning()
        NavigationConfig.motionMode = locationRequest.motionMode

        val useGps = locationRequest.useGps()
        val outdoorLocationOptions = locationRequest.outdoorLocationOptions
        NavigationConfig.gpsEnabled = useGps
        NavigationConfig.compassEnabled = locationRequest.useCompass()
        NavigationConfig.gyroscopeEnabled = locationRequest.useGyro()
        NavigationConfig.barometerEnabled = locationRequest.useBarometer()
        NavigationConfig.ignoreWifiThrottling = locationRequest.isIgnoreWifiThrottling

        val buildingDetector =
            locationRequest.outdoorLocationOptions.buildingDetector
        // Global building detection is on only in global mode with the detector using Wi-Fi or
        // BLE; global mode with neither gives false.
        val globalBuildingDetection =
            (locationRequest.useGlobalLocation() && (buildingDetector.useWifi() || buildingDetector.useBle()))
        NavigationConfig.globalBuildingDetectionEnabled = globalBuildingDetection

        pendingUpdates.clear()
        // Registered once: a request applied while another runs must not add a second registration.
        localBroadcastManager.unregisterReceiver(locationUpdateReceiver)
        localBroadcastManager.registerReceiver(
            locationUpdateReceiver,
            IntentFilter("es.zaltaren.sdk.internal.ACTION_INTERNAL_LOCATION_PARAMETER_UPDATE")
        )

        // BLE requested but switched off: BLE_SENSOR_DISABLED_BY_USER is reported unless
        // auto-enable is both requested and allowed.
        if (locationRequest.useBle() && !SdkUtils.isBluetoothEnabled()) {
            if (!locationRequest.autoEnableBleDuringPositioning() || SdkUtils.isAutoEnableBleForbidden()) {
                notifyStatus(LocationStatus.BLE_SENSOR_DISABLED_BY_USER)
            }
        }

        // Notify that BLE won't be enabled automatically although it was requested
        if (SdkUtils.isAutoEnableBleForbidden() && locationRequest.autoEnableBleDuringPositioning()) {
            notifyStatus(LocationStatus.AUTO_ENABLE_BLE_FORBIDDEN)
        }

        // Reset location service
        if (serviceBound) {
            // An existing binding is torn down and the service told to stop, so the new request is
            // handed over by a fresh connection.
            if (positioningService != null) {
                // Stop location updates
                positioningService?.stop()
            }
            // Unbind service
            context.unbindService(serviceConnection)
            serviceBound = false
            // Make service stop itself
            PositioningService.stopService(context)
        }
        // The bind task runs as a later handler message and reads locationState.locationRequest,
        // which was set above.
        handler.post(serviceBindTask)

        for (observer in eventObservers.listeners) {
            try {
                observer.onRequestStopped(newLocationRequest)
            } catch (e: Exception) {
                observer.onException(e)
            }
        }

        // Listen to time settings changes
        val registration = connectivityRegistration
        registration.listener = this
        if (registration.receiver == null) {
            registration.receiver = ConnectivityReceiver(registration.context)
        }
        val receiver = registration.receiver!!
        if (receiver.listeners == null) {
            receiver.listeners = ArrayList()
        }
        // The ArrayList keeps duplicates, so each applied request adds the registration again, and
        // each cleanup removes one occurrence.
        receiver.listeners!!.add(registration)
        // Check the current time settings once registered
        registration.onTimeSettingsChanged()
    }

    /**
     * Posts dispatchRequest 500 ms later and reports STARTING if nothing is running yet. While an
     * earlier start is still pending, startState is STARTED and the call returns, so that earlier
     * request is the one applied. A non-null listener replaces all current listeners.
     */
    private fun startPositioning(locationRequest: LocationRequest, listener: LocationListener?) {
        synchronized(this) {
            if (startState != null && startState == LocationState.STARTED) {
                return
            }
            startState = LocationState.STARTED
            if (delayedStartTask != null) {
                handler.removeCallbacks(delayedStartTask!!)
            }
            delayedStartTask = Runnable {  dispatchRequest(locationRequest) }
            if (listener != null) {
                synchronized(this) { locationListeners.clear() }
                addLocationListener(listener)
            }

            if (!isRunning()) {
                notifyStatus(LocationStatus.STARTING)
            }

            // STARTING is set after notifying and only when not running, so a running session
            // keeps STARTED.
            if (!isRunning()) {
                state = LocationState.STARTING
            }

            handler.postDelayed(delayedStartTask!!, 500)
        }
    }

    @Synchronized
    private fun stopUpdates(listener: LocationListener?) {
        startState = LocationState.STOPPED
        if (delayedStartTask != null) {
            handler.removeCallbacks(delayedStartTask!!)
        }
        shareLiveLocation.stopSharing(false)
        cleanUpResources()
        if (listener != null) removeLocationListener(listener)
        startState = null
    }

    /**
     * With remote config, the callback and request are handed to ResultRequestTask for the fetch;
     * otherwise the factory assembles the ready request from an empty validator list and it is
     * applied at once. startState is cleared once this returns, in the remote case before the
     * fetch has finished.
     */
    private fun dispatchRequest(locationRequest: LocationRequest) {
        val callback: RequestFactory.LocationRequestCallback = object : RequestFactory.LocationRequestCallback {
            override fun onLocationRequestReady(locationRequest: LocationRequest) {
                applyLocationRequest(locationRequest)
            }
        }
        val managerFactory = RequestFactory
        if (ZaltarenSdk.configuration().isUseRemoteConfig) {
            Dependencies.dataManager.fetchRemoteConfig(
                ResultRequestTask(callback, locationRequest)
            )
        } else {
            val list = ArrayList<LocationRequestValidator>()
            val remoteConfig = managerFactory.remoteConfigFrom(list)
            val requestManager = managerFactory.requestManagerFrom(list)
            val requestOptions = managerFactory.requestOptionsFrom(list)
            val requestTracker = managerFactory.requestTrackerFrom(list)
            val cartographyManager = managerFactory.cartographyManagerFrom(list)
            val readyRequest = managerFactory.build(
                remoteConfig,
                requestManager,
                requestOptions,
                requestTracker,
                cartographyManager,
                locationRequest
            )
            callback.onLocationRequestReady(readyRequest)
        }
        startState = null
    }

    /**
     * Observers get the error first, then cleanup reports STOPPED, then listeners get onError;
     * only observer exceptions are caught.
     */
    private fun notifyError(error: Error) {
        for (observer in eventObservers.listeners) {
            try {
                observer.onError(error)
            } catch (e: Exception) {
                observer.onException(e)
            }
        }
        cleanUpResources()
        for (l in locationListeners) {
            l.onError(error)
        }
    }

    private fun notifyLocation(location: Location) {
        for (observer in eventObservers.listeners) {
            try {
                observer.onLocationChanged(location)
            } catch (e: Exception) {
                observer.onException(e)
            }
        }
        for (l in locationListeners) {
            l.onLocationChanged(location)
        }
    }

    private fun notifyStatus(status: LocationStatus) {
        for (observer in eventObservers.listeners) {
            try {
                observer.onStatusChanged(status)
            } catch (e: Exception) {
                observer.onException(e)
            }
        }
        for (l in locationListeners) {
            l.onStatusChanged(status)
        }
    }

    /**
     * Records the update for its result broadcast and sends a route-only request to the running
     * engine: as a broadcast in global mode or directly to the location timer in indoor mode. With
     * no active engine it stays queued and nothing is sent.
     */
    private fun queueUpdate(
        update: LocationParametersUpdate,
        listener: LocationParametersUpdateListener
    ) {
        pendingUpdates.add(PendingUpdate(update, listener))

        // Request for a new location
        val request: LocationRequest =
            LocationRequest.Builder()
                .buildingIdentifier(update.buildingIdentifier)
                .locationDelimitedByRoute(update.isLocationDelimitedByRoute)
                .addRoutePoints(update.routePoints)
                .routeId(update.routeId)
                .build()

        if (hasActiveUpdates()) {
            if (locationRequest!!.useGlobalLocation()) {
                // Global Mode
                synchronized(indoorOutdoorLocationManager) {
                    val timeoutManager = indoorOutdoorLocationManager.manager
                    val updateRequestIntent = Intent("updateLocationRequestIntent")
                    updateRequestIntent.putExtra("es.zaltaren.sdk.EXTRA_LOCATION_REQUEST", request)
                    timeoutManager.context.sendBroadcast(updateRequestIntent)
                }
            } else {
                // Indoor Mode
                indoorLocationManager.applyLocationRequest(request)
            }
        }
    }

    override fun onError(e: Error) {
        notifyError(e)
    }

    override fun onTimeSettingsChanged() {
        // Every time settings change reported by the receiver is passed on as
        // TIME_SETTINGS_MANUAL.
        notifyStatus(LocationStatus.TIME_SETTINGS_MANUAL)
    }

    private enum class LocationState {
        STARTING,
        STOPPED,
        STARTED
    }

    /**
     * These codes are what createError puts in its errors; the devices-to-follow check writes 2
     * directly.
     */
    private enum class LocationErrorCode(val code: Int) {
        LOCATION_SYSTEM_STOPPED(1), INVALID_ARGUMENTS(2);
    }

    override fun addGeofenceListener(listener: GeofenceListener) {
        locationState.addGeofenceListener(listener)
    }

    @Synchronized
    override fun addLocationListener(listener: LocationListener?) {
        if (listener == null) {
            throw IllegalArgumentException("locationListener was null")
        }
        locationListeners.add(listener)
    }

    @Synchronized
    override fun removeAllLocationListeners() {
        locationListeners.clear()
    }

    @Synchronized
    override fun removeLocationListener(listener: LocationListener?) {
        locationListeners.remove(listener)
    }

    @Synchronized
    override fun removeUpdates() {
        stopUpdates(null)
    }

    @Synchronized
    override fun removeUpdates(listener: LocationListener?) {
        if (listener == null) {
            throw IllegalArgumentException("locationListener was null")
        }
        stopUpdates(listener)
    }

    @Synchronized
    override fun requestLocationUpdates(locationRequest: LocationRequest) {
        startPositioning(locationRequest, null)
    }

    @Synchronized
    override fun requestLocationUpdates(
        locationRequest: LocationRequest?,
        listener: LocationListener?
    ) {
        "Start positioning".trackEvent("time_measurement")
        if (locationRequest == null) {
            throw IllegalArgumentException("locationRequest was null")
        }
        if (listener == null) {
            throw IllegalArgumentException("locationListener was null")
        }

        startPositioning(locationRequest, listener)
    }

    override fun stopShareLiveLocation() {
        shareLiveLocation.stopSharing(true)
    }

    internal class NotificationChannelException(message: String) : RuntimeException(message)

    /**
     * As the last initializer, this runs after all the property initializers above, and none of
     * them touches localBroadcastManager.
     */
    init {
        localBroadcastManager = LocalBroadcastManager.getInstance(context)
        shareLiveLocation = LiveLocationSharer()
    }
}
