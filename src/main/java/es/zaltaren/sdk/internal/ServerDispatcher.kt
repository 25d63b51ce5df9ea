/*
 * Receives server messages and responses, records them, and turns positioning responses into
 * Location objects. These go to the realtime updater and then either to dead reckoning or to a
 * local broadcast. startServer selects the PHONE provider and starts the feature tracker's device
 * monitor, cache reuse and session recording, and stopServer undoes those steps. In
 * external-locations mode, locationPoller instead reposts itself on handler and broadcasts the
 * external source's latest location. The lateinit fields and initialized must be set before
 * startServer, and onResponse needs locationRequest, which startServer assigns.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.util.CoordinateConverter
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.Angle
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.v1.messages.Messages
import es.zaltaren.sdk.v1.messages.Responses
import es.zaltaren.sdk.v1.provider.common.ServerBase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.EnumMap
import java.util.Locale
import java.util.Timer

/**
 * Whoever creates this object must assign the lateinit fields before use, since reading an
 * unassigned one throws UninitializedPropertyAccessException. startServer also casts storage to
 * RecordingStorageImpl and inertialListener to InertialRecorder.
 */
internal class ServerDispatcher(
    var sessionState: SessionState,
    var recorder: MessageRecorder,
    val storage: RecordingStorage,
    var responseMapper: ResponseMapper
) : ServerListener {

    /**
     * Providers keyed by descriptor. startServer only selects the PHONE entry, but stopServer
     * flushes and stops every entry.
     */
    val servers: EnumMap<ServerBase.ServerDescriptor, ServerBase> =
        EnumMap(ServerBase.ServerDescriptor::class.java)
    /**
     * Stays null in external-locations mode. In phone mode the PHONE entry must exist, since
     * startServer dereferences this with !!.
     */
    @JvmField var server: ServerBase? = null
    lateinit var featureTracker: FeatureTracker
    lateinit var inertialListener: InertialListener

    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var building: Building
    lateinit var locationRequest: LocationRequest

    /**
     * Set from each positioning response that has a pose, and cleared when the server reports the
     * user in no building.
     */
    @JvmField var lastLocation: Location? = null
    var deadReckoning: DeadReckoningHelper? = null
    /**
     * Overwritten from the request on every startServer call. It also decides whether stopServer
     * stops the helper.
     */
    var useDeadReckoning: Boolean = true

    lateinit var coordinateConverter: CoordinateConverter
    lateinit var config: ParcelableConfig

    /**
     * startServer throws IllegalStateException while this is false, and this class never sets it.
     */
    var initialized: Boolean = false
    var updateInterval: Int = 1000
    /**
     * Stamped onto every response, the feature tracker and the recording file names.
     */
    var sessionTimestamp: Long = 0

    // Server messages callback
    override fun onMessage(message: Messages.ZaltarenMessage) {
        val msgTs = message.timestamp
        val msgId = message.submessageCase
        val msgString = message.toString().replace("\n", " ").replace("\\s+".toRegex(), " ")

        // On message notify FeatureTracker - PHONE_IN_HAND
        if (message.submessageCase !== Messages.ZaltarenMessage.SubmessageCase.PING) {
            // Only non-PING messages reach this check, and the feature is sent only when the
            // sensor value differs from the last one sent, so a steady state sends nothing.
            val inPhoneHand = SensorRegistry.instance.phoneInHand
            if (featureTracker.phoneInHand != inPhoneHand) {
                featureTracker.setFeature(Messages.Feature.Features.PHONE_IN_HAND, inPhoneHand)
                featureTracker.phoneInHand = inPhoneHand
            }
        }

        // Record the received message
        recorder.recordMessage(message)

        Dependencies.messageNotifier.notifyMessageInfo(message)
    }

    // Responses callback
    override fun onResponse(rawResponse: Responses.Response) {
        // Set session timestamp
        val response = Responses.Response.newBuilder(rawResponse)
            .setTimestampSession(sessionTimestamp)
            .build()

        val provider = response.provider
        val rst = response.responseSubmessageCase
        val timestamp = response.timestamp
        val msg = response.toString().replace("\n", " ").replace("\\s+".toRegex(), " ")

        // Record the received response
        recorder.recordResponse(response)

        // Build and notify the location
        // Ordinals: 0 positioning, 1 user not in any building, 2 and 5 still calculating
        when (response.responseSubmessageCase.ordinal) {
            // Matching on the ordinal follows the declaration order of the case enum, so
            // reordering that enum changes which branch runs. Responses without a pose are ignored
            // here.
            0 -> {
                if (response.positioning.hasPose()) {
                    // The location is stored and handed to the realtime updater and
                    // LastKnownLocation before the dead reckoning decision, so these steps happen
                    // even when nothing is broadcast.
                    val location = buildLocation(response)
                    lastLocation = location
                    Dependencies.realtimeUpdater.addLocation(location)
                    LastKnownLocation.lastServerLocation = location

                    // Use dead reckoning
                    if (useDeadReckoning) {
                        val helper = deadReckoning
                        if (helper != null) {
                            // The running flag is read under the helper's lock, which is the same
                            // lock the user-not-in-building branch holds while clearing it.
                            val running = synchronized(helper) { helper.running }
                            if (!running) {
                                helper.start()
                            }
                            // A second Location is built from the same response and passed through
                            // the builder, separate from the one stored above.
                            val serverLocation = Location.Builder(buildLocation(response)).build()
                            val stillRunning = synchronized(helper) { helper.running }
                            // If starting did not leave the helper running, handling ends here and
                            // nothing is broadcast.
                            if (!stillRunning) {
                                return
                            }
                            helper.serverLocation = serverLocation
                            if (serverLocation != null) {
                                val pedometer = helper.pedometer
                                if (pedometer != null) {
                                    // The pedometer gets the server pose as cartesian x and y plus
                                    // the bearing in radians. Every path in this branch returns,
                                    // so broadcastLocation below runs only without dead reckoning
                                    // or without a helper.
                                    pedometer.setServerPose(
                                        serverLocation.cartesianCoordinate.x.toFloat(),
                                        serverLocation.cartesianCoordinate.y.toFloat(),
                                        serverLocation.cartesianBearing.radians().toFloat()
                                    )
                                    return
                                }
                            }
                            return
                        }
                    }
                    broadcastLocation(location)
                }
            }
            1 -> {
                // lastLocation is cleared whether or not dead reckoning is in use.
                lastLocation = null

                // N.B. We stop the dead reckoning if the server is not able to locate us
                // in any building - even the one we're currently using.
                if (useDeadReckoning) {
                    val helper = deadReckoning
                    if (helper != null) {
                        // The running flag is cleared only when a pedometer exists; without one
                        // the helper keeps its state.
                        synchronized(helper) {
                            val pedometer = helper.pedometer
                            if (pedometer != null) {
                                pedometer.stopDeadReckoning()
                                helper.running = false
                            }
                        }
                    }
                }

                LocationStatusNotifier.notifyStatus(LocationStatus.USER_NOT_IN_BUILDING)
            }
            2, 5 -> {
                // Both cases only report CALCULATING and leave lastLocation as it was.
                LocationStatusNotifier.notifyStatus(LocationStatus.CALCULATING)
            }
            else -> {
                // Any other case changes no state, although the response was still recorded above.
                response.responseSubmessageCase
            }
        }
    }

    /**
     * Shares this object's lock with stopServer, so a start and a stop never interleave.
     * initialized, featureTracker, config, inertialListener and the PHONE provider must all be in
     * place first.
     */
    @Synchronized
    fun startServer(
        locationRequest: LocationRequest,
        skipRecording: Boolean
    ) {
        if (!initialized) {
            throw IllegalStateException("ServerDispatcher is not initialized. " +
                "You must call initialize() first")
        }

        // Keep request
        this.locationRequest = locationRequest

        // Init DR
        useDeadReckoning = locationRequest.useDeadReckoning()
        if (useDeadReckoning) {
            if (deadReckoning == null) {
                // The helper is created once and reused across sessions, and it is started on
                // every call that enables dead reckoning.
                deadReckoning = DeadReckoningHelper(this)
            }
            deadReckoning!!.start()
        }

        sessionState.buildingRequests = ArrayList()
        sessionState.locationRequests = ArrayList()
        sessionState.locationRequest = locationRequest

        if (!ZaltarenSdk.configuration().getUseExternalLocaltions()) {
            server = servers[ServerBase.ServerDescriptor.PHONE]

            // Start feature tracker
            featureTracker.timestamp = sessionTimestamp
            val monitor = featureTracker.deviceMonitor
            // The monitor starts only when it has a callback and is not already started. started
            // is set at the end, so later starts skip this block until stopServer clears it. Its
            // timer reports first after 10000 ms and then every 60000 ms.
            if (monitor.callback != null && !monitor.started) {
                val reportTask = monitor.ReportTask()
                Timer().also { monitor.timer = it }.scheduleAtFixedRate(reportTask, 10000, 60000)
                synchronized(monitor) {
                    // Network state is reset to UNKNOWN before the receiver is registered for
                    // screen, Wi-Fi, Bluetooth, connectivity, airplane mode, location provider,
                    // power save and idle changes.
                    monitor.networkState = NetworkInfo.State.UNKNOWN
                    val filter = IntentFilter()
                    filter.addAction("android.intent.action.SCREEN_ON")
                    filter.addAction("android.intent.action.SCREEN_OFF")
                    filter.addAction("android.net.wifi.STATE_CHANGE")
                    filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
                    filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED")
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                    filter.addAction("android.intent.action.AIRPLANE_MODE")
                    filter.addAction("android.net.wifi.SCAN_RESULTS")
                    filter.addAction("android.location.PROVIDERS_CHANGED")
                    filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED")
                    filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED")
                    val receiver = DeviceStateReceiver(monitor)
                    monitor.receiver = receiver
                    monitor.context.registerReceiver(receiver, filter)
                }
                synchronized(monitor) {
                    // The phone listener registration is posted to the main handler, so it runs
                    // later on that thread and not inside this call.
                    Dependencies.mainHandler.post(PhoneListenerRegistration(monitor))
                }
                monitor.started = true
            }

            // Set caches options if needed
            val location = Dependencies.lastKnownLocation.getLocation()
            if (locationRequest.useLocationsCache()) {
                val lastServerLocation = LastKnownLocation.lastServerLocation
                // Cached reuse needs all three conditions: the request allows it, the last server
                // location was indoor, and the last known location is in the requested building.
                // For example, a last known location in building A with a request for A gives the
                // provider that location, while a request for B does not.
                if ((lastServerLocation?.isIndoor ?: false) &&
                    location != null &&
                    location.buildingIdentifier.equals(locationRequest.buildingIdentifier)
                ) {
                    val phoneServer = server!!
                    phoneServer.useLastLocation = true
                    phoneServer.lastLocation = location
                }
            }

            // Start provider
            server!!.start(updateInterval)

            // Recording things to files
            if (!skipRecording) {
                var buildingInfoFile: String = ""
                val configSource = config.source
                var timestampBD: Date? = null
                if (configSource != null) {
                    buildingInfoFile = configSource.buildingIdentifier
                    timestampBD = configSource.date()
                }
                recorder.startRecording(locationRequest, sessionTimestamp, buildingInfoFile, timestampBD)
                recorder.setServerDescriptor(server!!.getDescriptor())

                val inertialRecorder = inertialListener as InertialRecorder
                // When inertial recording is on, the writer gets its start time and a file in the
                // inertial directory named Inertial_<session>_<now>_<formatted now>. For example,
                // session 42 and now 99 give a name starting Inertial_42_99_.
                if (inertialRecorder.enabled) {
                    val currentTimeMillis = System.currentTimeMillis()
                    val fileWriter = inertialRecorder.fileWriter
                    synchronized(fileWriter) {
                        fileWriter.startTime = currentTimeMillis
                        val directory = FileConstants.directory("inertial")
                        val fileName = String.format(
                            Locale.getDefault(),
                            "Inertial_%d_%d_%s",
                            sessionTimestamp,
                            currentTimeMillis,
                            DateFormats.fileNameFormat.format(Date(currentTimeMillis))
                        )
                        fileWriter.file = File(directory, fileName)
                        fileWriter.recording = true
                    }
                    val sensorRegistry = inertialRecorder.sensorRegistry
                    synchronized(sensorRegistry) {
                        // The recorder joins the sensor listeners only after its writer has a file
                        // and its recording flag is set.
                        sensorRegistry.listeners.add(inertialRecorder)
                    }
                }

                // The header is written as one length-delimited protobuf message to
                // <filePrefix>_<sessionTimestamp> in the storage directory. For example, prefix
                // rec and session 42 give rec_42.
                val recordingStorage = storage as RecordingStorageImpl
                val sessionHeader = NotificationFactory.buildSessionHeader(
                    recordingStorage.deviceInfo,
                    locationRequest,
                    sessionTimestamp,
                    buildingInfoFile,
                    timestampBD
                )
                val sessionId = sessionTimestamp.toString()
                val fileName = recordingStorage.filePrefix + "_" + sessionId
                val file = File(recordingStorage.directory, fileName)
                try {
                    FileOutputStream(file).use { sessionHeader.writeDelimitedTo(it) }
                    // onFileWritten runs only when the write finished without an IOException.
                    recordingStorage.onFileWritten()
                } catch (e: IOException) {
                }
            }

            // Replaces any earlier listener with one that overrides no members.
            featureTracker.listener = object : FeatureTracker.Listener {
            }
        } else {
            // In external mode the poller reposts itself every request interval until stopServer
            // removes it.
            handler.post(locationPoller)
        }
    }

    /**
     * Every provider is flushed and the poller is removed on each call, even when nothing is
     * running.
     */
    @Synchronized
    fun stopServer(skipRecording: Boolean) {
        for (provider in servers.values) {
            provider.flush()
        }
        handler.removeCallbacks(locationPoller)
        // Only stop if a server is running or external locations were used, otherwise do nothing
        val currentServer = server
        // The rest runs only while the current server reports running, or in the external-locations
        // mode that assigns no server, so a second stop of a server does nothing more.
        if (currentServer != null && currentServer.isRunning() || ZaltarenSdk.configuration().getUseExternalLocaltions()) {
            // Stop dependencies
            for (provider in servers.values) {
                // All providers are stopped, not only the current one.
                provider.stop()
            }

            // Finish recording things to files
            if (!skipRecording) {
                recorder.stopRecording()
                val inertialRecorder = inertialListener as InertialRecorder
                // The recorder leaves the sensor listeners before pending data is written, and
                // then recording is switched off.
                synchronized(inertialRecorder) {
                    if (inertialRecorder.enabled) {
                        val sensorRegistry = inertialRecorder.sensorRegistry
                        synchronized(sensorRegistry) {
                            sensorRegistry.listeners.remove(inertialRecorder)
                        }
                        val fileWriter = inertialRecorder.fileWriter
                        synchronized(fileWriter) {
                            fileWriter.writeToFile(fileWriter.pending)
                            fileWriter.recording = false
                        }
                    }
                }
            }
            // Stop DeadReckoning if needed
            if (useDeadReckoning) {
                deadReckoning?.stop()
            }

            // Stop feature tracker
            featureTracker.timestamp = 0L
            val monitor = featureTracker.deviceMonitor
            if (monitor.started) {
                monitor.timer?.cancel()
                synchronized(monitor) {
                    val receiver = monitor.receiver
                    if (receiver != null) {
                        monitor.context.unregisterReceiver(receiver)
                    }
                    monitor.receiver = null
                }
                synchronized(monitor) {
                    val phoneStateListener = monitor.phoneStateListener
                    // LISTEN_NONE detaches the listener from TelephonyManager before the reference
                    // is dropped.
                    if (phoneStateListener != null) {
                        (monitor.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                            .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
                        monitor.phoneStateListener = null
                    }
                }
                monitor.started = false
            }

            if (ZaltarenSdk.configuration().getUseExternalLocaltions()) {
                ExternalLocationSource.getInstance().stop()
            }
        }
    }

    /**
     * Needs locationRequest and coordinateConverter to be set. The pose x and y are cartesian and
     * are converted to a geographic coordinate, with the level number used as the floor.
     */
    fun buildLocation(response: Responses.Response): Location {
        val buildingIdentifier = locationRequest.buildingIdentifier
        val positioning = response.positioning
        val pose = positioning.pose
        val cartesianCoordinate = CartesianCoordinate(pose.x.toDouble(), pose.y.toDouble())
        val coordinate = coordinateConverter.toCoordinate(cartesianCoordinate)
        val point = Point(buildingIdentifier, positioning.level.toString(), coordinate, cartesianCoordinate)
        val customFields = HashMap<String, String>()
        // Area 0 means none, so no area_identifier field is added.
        if (positioning.areaIdentifier != 0) {
            customFields["area_identifier"] = positioning.areaIdentifier.toString()
        }
        val builder = Location.Builder(response.timestamp, "ZALTAREN_PROVIDER", point, positioning.radius)
            .quality(if (positioning.converged) Location.Quality.HIGH else Location.Quality.LOW)
            .customFields(customFields)
            .deviceId(java.lang.String.valueOf(ZaltarenSdk.getDeviceID()))
        // For example, a yaw of -π/2 gives -90 degrees, which is stored as 270.
        val yawDegrees = Math.toDegrees(pose.yaw.toDouble()).toFloat()
        // Cartesian bearing normalized to [0, 360)
        val cartesianYaw = if (yawDegrees < 0.0f) yawDegrees + 360.0f else yawDegrees
        // The geographic bearing adds 90 degrees to the converter's angle, so 10 becomes 100.
        val bearing = Angle.fromDegrees(
            coordinateConverter.toAngle(Angle.fromRadians(pose.yaw.toDouble())).degrees() + 90.0
        )
        val bearingQuality = if (positioning.yawConverged) Location.Quality.HIGH else Location.Quality.LOW
        builder.cartesianBearing(Angle.fromDegrees(cartesianYaw.toDouble()), bearing, bearingQuality)
        return builder.build()
    }

    fun broadcastLocation(location: Location) {
        // The intent is sent through LocalBroadcastManager, so only receivers in this process get
        // ZALTAREN_POSE.
        val intent = Intent("ZALTAREN_POSE")
        intent.putExtra("es.zaltaren.sdk.v1.provider.ZALTAREN_LOCATION", Location.Builder(location).build())
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Handler() binds to the looper of the thread that constructs this object, and that is where
     * locationPoller runs.
     */
    var handler = Handler()
    var locationPoller: Runnable = object : Runnable {
        override fun run() {
            val source = ExternalLocationSource.getInstance()
            // The latest external location is read under the source's lock. When there is none,
            // nothing is sent this round.
            val lastKnownLocation = synchronized(source) { source.latestLocation }
            if (lastKnownLocation != null) {
                val coordinate = Coordinate(
                    lastKnownLocation.getLatLng().getLatitude(),
                    lastKnownLocation.getLatLng().getLongitude()
                )
                val point = Point(
                    building,
                    lastKnownLocation.getFloorId(),
                    coordinate
                )
                val location: Location =
                    Location.Builder(
                        System.currentTimeMillis(),
                        "INPHONE",
                        point,
                        lastKnownLocation.getAccuracy()
                    )
                        .apply {
                            // The bearing is set only when the external location has one.
                            if (lastKnownLocation.hasBearing()) {
                                this.cartesianBearing(
                                    coordinateConverter.toCartesianAngle(
                                        lastKnownLocation.bearing
                                    ),
                                    lastKnownLocation.bearing
                                )
                            }
                        }
                        .build()
                Dependencies.realtimeUpdater.addLocation(location)
                broadcastLocation(location)
            }
            // Reposts itself whether or not a location was found.
            handler.postDelayed(this, locationRequest.interval.toLong())
        }
    }

    var pendingStop = false

}
