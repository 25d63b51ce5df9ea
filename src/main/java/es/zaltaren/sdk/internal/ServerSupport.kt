/*
 * Support code for the positioning dispatcher and its recordings. It covers provider listeners and
 * session requests, shared config flags, helpers on models and the dispatcher, and protobuf
 * session recording. It also holds device-state reports, fan-out and file writing of inertial
 * samples, step-driven dead reckoning, and session bookkeeping. ServerDispatcher.initialize builds
 * the FeatureTracker over a DeviceMonitor and the InertialRecorder over the shared SensorRegistry
 * only once, and it reuses the phone ServerBase on later calls. MessageRecorder writes nothing
 * until startRecording. DeadReckoningHelper moves nothing until it has a serverLocation.
 */
package es.zaltaren.sdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.util.CoordinateConverter
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.Angle
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.v1.messages.Messages
import es.zaltaren.sdk.v1.messages.Responses
import es.zaltaren.sdk.v1.provider.common.ServerBase
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

/** What a positioning provider reports to: what it was told and what it answered. */
interface ServerListener {
    /**
     * onMessage receives what the provider was told, and onResponse the raw answer it got back.
     */
    fun onMessage(message: Messages.ZaltarenMessage)
    fun onResponse(rawResponse: Responses.Response)
}

/** The requests of the running positioning session. */
class SessionState {
    var buildingRequests: MutableList<String> = ArrayList()
    var locationRequests: MutableList<LocationRequest> = ArrayList()
    /**
     * The single current request, kept apart from the list of every location request of the
     * session.
     */
    var locationRequest: LocationRequest? = null
}

/** Turns what the positioning engine answered into the statuses the app sees. */
class ResponseMapper

/**
 * POWER_PROXIMITY is the one mode that initialize passes to the phone server as true.
 */
enum class PositioningMode { NORMAL, POWER_PROXIMITY }

typealias ConfigMode = PositioningMode

/** Settings of positioning and calibration shared by the services. */
object PositioningConfig {
    /**
     * Volatile so that a flag changed on one thread is seen by every service reading it on
     * another.
     */
    @JvmField @Volatile var bleCalibration = false
    @JvmField @Volatile var gyroscopeCalibration = true
    @JvmField @Volatile var barometerCalibration = false
    @JvmField @Volatile var wifiVirtualMacSupportEnabled = false
}

/**
 * Exposes the model's identifier under the name the recorders use.
 */
val BuildingModel.buildingIdentifier: String get() = identifier

/** When the model was made (its version is a time in milliseconds). */
fun BuildingModel.date(): Date = Date(version)

/** A folder under the app's files for recordings of one kind. */
fun FileConstants.directory(name: String): File = File(Dependencies.context.filesDir, name).apply { mkdirs() }

/**
 * A new SimpleDateFormat on each access, because instances are not thread-safe. Locale.US keeps
 * the digits ASCII whatever the device language.
 */
val DateFormats.fileNameFormat: SimpleDateFormat get() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

/**
 * Prepares the dispatcher for a building: the phone provider over the positioning engine, the
 * converter to world coordinates and the trackers.
 */
internal fun ServerDispatcher.initialize(context: Context, building: Building, config: ParcelableConfig) {
    // Building, config, converter and broadcaster are replaced on every call, so initializing for
    // another building retargets the same dispatcher.
    this.building = building
    this.config = config
    coordinateConverter = CoordinateConverter(building)
    localBroadcastManager = LocalBroadcastManager.getInstance(context)
    // Trackers are created only on the first call; later initializations keep the same
    // FeatureTracker and InertialRecorder.
    if (!initialized) {
        featureTracker = FeatureTracker(DeviceMonitor(context))
        inertialListener = InertialRecorder(SensorRegistry.instance)
    }
    // The phone server is created and stored once; later calls reuse it and only reconfigure it.
    val phone = servers[ServerBase.ServerDescriptor.PHONE] ?: ServerBase(ServerBase.ServerDescriptor.PHONE, context, this)
        .also { servers[ServerBase.ServerDescriptor.PHONE] = it }
    phone.configure(config.name, config.mode == PositioningMode.POWER_PROXIMITY)
    // Each initialization starts a new session time, which MessageRecorder puts into its file
    // name.
    sessionTimestamp = System.currentTimeMillis()
    initialized = true
}

/** Writes what the engine was told and answered, length-delimited, to a session file. */
class MessageRecorder(private val directory: File) {
    private var out: OutputStream? = null

    @Synchronized
    fun startRecording(request: LocationRequest, sessionTimestamp: Long, buildingIdentifier: String, modelDate: Date?) {
        // A recording that is still open is closed first, so starting twice does not leave a
        // stream open. A file with the same session time is truncated by FileOutputStream.
        out?.close()
        out = FileOutputStream(File(directory, "messages_$sessionTimestamp")).also {
            // The session header is the first record, so a reader meets the session's metadata
            // before any message.
            NotificationFactory.buildSessionHeader(Build.MODEL ?: "", request, sessionTimestamp, buildingIdentifier, modelDate)
                .writeDelimitedTo(it)
        }
    }

    fun setServerDescriptor(descriptor: ServerBase.ServerDescriptor) {}

    @Synchronized
    fun recordMessage(message: Messages.ZaltarenMessage) {
        // Without an open recording the message is dropped. writeDelimitedTo prefixes each message
        // with its varint length, so the file can be read back one message at a time.
        out?.let { message.writeDelimitedTo(it) }
    }

    @Synchronized
    fun recordResponse(response: Responses.Response) {
        out?.let { response.writeDelimitedTo(it) }
    }

    @Synchronized
    fun stopRecording() {
        // Clearing out makes later record calls no-ops until the next startRecording.
        out?.close()
        out = null
    }
}

/** Where session recordings go. */
interface RecordingStorage {
    val directory: File
}

class RecordingStorageImpl(context: Context) : RecordingStorage {
    val deviceInfo: String = "${Build.MANUFACTURER} ${Build.MODEL} (API ${Build.VERSION.SDK_INT})"
    val filePrefix = "rec"
    /**
     * The recordings folder is created when the object is built; mkdirs does nothing if the folder
     * exists.
     */
    override val directory: File = File(context.filesDir, "recordings").apply { mkdirs() }

    /** Told after a session file is written; the files stay in [directory]. */
    fun onFileWritten() {}
}

/** Tells the positioning engine about the state of the phone (features such as phone in hand). */
class FeatureTracker(val deviceMonitor: DeviceMonitor) {
    interface Listener {
        fun onFeature(feature: Messages.Feature.Features, enabled: Boolean) {}
    }

    var phoneInHand = false
    var timestamp = 0L
    var listener: Listener? = null

    /**
     * Only forwards the change to the listener; phoneInHand and timestamp are left as they are.
     */
    fun setFeature(feature: Messages.Feature.Features, enabled: Boolean) {
        listener?.onFeature(feature, enabled)
    }
}

/** Reports the device's state (screen, radios, power) once a minute while positioning runs. */
class DeviceMonitor(val context: Context) {
    interface Callback {
        fun onReport(networkState: NetworkInfo.State, events: List<String>)
    }

    var callback: Callback? = null
    var started = false
    var timer: Timer? = null
    var networkState: NetworkInfo.State = NetworkInfo.State.UNKNOWN
    var receiver: DeviceStateReceiver? = null
    var phoneStateListener: PhoneStateListener? = null
    /**
     * Filled by the receiver and the call-state listener, and emptied by each report.
     */
    val events: MutableList<String> = CopyOnWriteArrayList()

    inner class ReportTask : TimerTask() {
        override fun run() {
            // Copies, then clears, so each report carries the events since the previous report.
            val snapshot = ArrayList(events)
            events.clear()
            callback?.onReport(networkState, snapshot)
        }
    }
}

class DeviceStateReceiver(private val monitor: DeviceMonitor) : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action are ignored; every other action is recorded as an event.
        val action = intent.action ?: return
        monitor.events.add(action)
        // Only a connectivity change updates networkState, and having no active network counts as
        // DISCONNECTED.
        if (action == "android.net.conn.CONNECTIVITY_CHANGE") {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            synchronized(monitor) {
                monitor.networkState = manager.activeNetworkInfo?.state ?: NetworkInfo.State.DISCONNECTED
            }
        }
    }
}

@Suppress("DEPRECATION")
class PhoneListenerRegistration(private val monitor: DeviceMonitor) : Runnable {
    override fun run() {
        val listener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                // Records each call state as an event named after its integer state.
                monitor.events.add("call_state_$state")
            }
        }
        synchronized(monitor) {
            // The listener is stored on the monitor under the monitor's lock, the same lock the
            // receiver takes for networkState.
            monitor.phoneStateListener = listener
            (monitor.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                .listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }
}

/** Receives inertial samples (accelerometer and gyroscope). */
interface InertialListener {
    fun onSample(sample: MeasurementSample)
}

/** The inertial listeners, and whether the phone is held in the hand. */
class SensorRegistry private constructor() {
    @Volatile
    var phoneInHand = true
    val listeners: MutableList<InertialListener> = CopyOnWriteArrayList()

    fun dispatch(sample: MeasurementSample) {
        // Iterates the copy-on-write list, so a listener may be added or removed during a
        // dispatch.
        for (l in listeners) l.onSample(sample)
    }

    companion object {
        @JvmStatic
        val instance = SensorRegistry()
    }
}

/** Writes inertial samples to a file while a session is recorded (off unless enabled). */
class InertialRecorder(val sensorRegistry: SensorRegistry) : InertialListener {
    var enabled = false
    val fileWriter = FileWriter()

    override fun onSample(sample: MeasurementSample) {
        synchronized(fileWriter) {
            // Nothing is buffered unless fileWriter is recording. For example, the 200th buffered
            // sample writes all 200 lines and empties the buffer.
            if (!fileWriter.recording) return
            fileWriter.pending.add(sample)
            if (fileWriter.pending.size >= 200) {
                fileWriter.writeToFile(ArrayList(fileWriter.pending))
                fileWriter.pending.clear()
            }
        }
    }

    class FileWriter {
        var startTime = 0L
        var file: File? = null
        var recording = false
        val pending: MutableList<MeasurementSample> = ArrayList()

        /** Appends one line per sample: time since start, then the values. */
        fun writeToFile(samples: List<MeasurementSample>) {
            // Without a target file the batch is discarded; the caller still clears its buffer.
            val target = file ?: return
            // For example, a sample at time 1500 with startTime 1000 and values [0.1, 0.2] gives
            // the line "500,0.1,0.2".
            target.appendText(samples.joinToString("") { s ->
                (s.timestamp - startTime).toString() + "," + s.values.joinToString(",") + "\n"
            })
        }
    }
}

/**
 * Dead reckoning between engine answers: each detected step moves the last engine pose by a step
 * length along its heading, and the moved pose is broadcast as the location.
 */
internal class DeadReckoningHelper(private val dispatcher: ServerDispatcher) {
    var running = false
    var serverLocation: Location? = null
    var pedometer: Pedometer? = null

    @Synchronized
    fun start() {
        // The pedometer is created once and reused across every start and stop.
        if (pedometer == null) pedometer = Pedometer()
        pedometer!!.start()
        running = true
    }

    @Synchronized
    fun stop() {
        pedometer?.stopDeadReckoning()
        running = false
    }

    inner class Pedometer : SensorEventListener {
        private val sensorManager =
            Dependencies.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        /**
         * The dead-reckoned position and heading in building cartesian coordinates, reset by every
         * setServerPose.
         */
        private var x = 0f
        private var y = 0f
        private var yaw = 0f

        fun start() {
            // Without a step-detector sensor nothing is registered, and no dead-reckoned location
            // is ever produced.
            sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
        }

        /** A new engine pose: broadcast at once, steps count from here. */
        fun setServerPose(x: Float, y: Float, yaw: Float) {
            this.x = x
            this.y = y
            this.yaw = yaw
            // The pose comes from the arguments, while the broadcast location is serverLocation;
            // the caller keeps the two consistent.
            serverLocation?.let { dispatcher.broadcastLocation(it) }
        }

        fun stopDeadReckoning() {
            sensorManager.unregisterListener(this)
        }

        override fun onSensorChanged(event: SensorEvent) {
            // Steps move nothing until a serverLocation exists, and building, floor, accuracy and
            // device id come from it.
            val base = serverLocation ?: return
            // Each step adds STEP_LENGTH along yaw, in radians. Yaw 0 adds 0.7 to x; yaw π/2 adds
            // 0.7 to y.
            x += (STEP_LENGTH * Math.cos(yaw.toDouble())).toFloat()
            y += (STEP_LENGTH * Math.sin(yaw.toDouble())).toFloat()
            val cartesian = CartesianCoordinate(x.toDouble(), y.toDouble())
            val point = Point(base.buildingIdentifier, base.floorIdentifier,
                dispatcher.coordinateConverter.toCoordinate(cartesian), cartesian)
            // The new fix keeps the base accuracy and takes the dead-reckoned yaw as its cartesian
            // bearing; the bearing falls back to 0 radians when the base has none.
            dispatcher.broadcastLocation(
                Location.Builder(System.currentTimeMillis(), "DEAD_RECKONING", point, base.accuracy)
                    .cartesianBearing(Angle.fromRadians(yaw.toDouble()), base.bearing ?: Angle.fromRadians(0.0))
                    .deviceId(base.deviceId).build()
            )
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    companion object {
        /**
         * The distance added per detected step, in the units of the cartesian coordinates.
         */
        const val STEP_LENGTH = 0.7
    }
}

/** Account, session and timer of the SDK's usage session. */
class SessionServices {
    private val account = AccountService()
    private val session = SessionService()
    private val timer = TimerService()

    fun accountService() = account
    fun sessionService() = session
    fun timerService() = timer

    class AccountService {
        @Volatile
        var email: String? = null
            private set

        fun setEmail(email: String) {
            this.email = email
        }
    }

    class SessionService {
        @Volatile
        var sessionId = 0L
            private set

        fun initialize() {
            // A new session id is the current time in milliseconds, so ids are not unique across
            // two calls within the same millisecond.
            sessionId = System.currentTimeMillis()
        }
    }

    /** Counts how long the session has been running. */
    class TimerService {
        @Volatile
        var startedAt = 0L
            private set

        fun start() {
            startedAt = System.currentTimeMillis()
        }

        fun stop() {
            startedAt = 0L
        }

        /**
         * A start time of zero means not running. For example, a start at 1000 with the clock at
         * 4000 gives 3000.
         */
        fun elapsedMillis() = if (startedAt == 0L) 0L else System.currentTimeMillis() - startedAt
    }
}
