/*
 * Holds the state and helpers of the positioning and calibration services. These are the run
 * flags, wake-lock keeping under doze, the status notification, battery-saver hooks and sensor
 * calibration. CalibrationController ties calibration together. Its start shows a notification,
 * starts one calibrator and registers one shared listener on each sensor present. That listener
 * feeds both calibrators and the process-wide SensorRegistry. Its stop unregisters the listener,
 * has the calibrators store their means and cancels the notification. The GlobalLocationManager
 * extensions forward errors and statuses to the manager's callback.
 */
package es.zaltaren.sdk.internal

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.location.internal.PositioningService

/** Start and stop flags of the positioning service, shared by every instance. */
class ServiceRunState(val serviceClass: Class<*>) {
    /**
     * Each flag has two names: started and stopped read and write these same two fields.
     */
    @Volatile var starting = false
    @Volatile var stopRequested = false

    /** The location manager's name for [starting]. */
    var started: Boolean
        get() = starting
        set(value) {
            starting = value
        }

    /** The location manager's name for [stopRequested]. */
    var stopped: Boolean
        get() = stopRequested
        set(value) {
            stopRequested = value
        }
}

/**
 * What the positioning service holds while it runs in the foreground: the wake lock and, when
 * the request obeys doze, the task that keeps the wake lock held every minute.
 */
internal class ServiceUtils(val service: PositioningService) {
    val context: Context get() = service
    var wakeLock: PowerManager.WakeLock? = null
    val handler = Handler(Looper.getMainLooper())
    var locationListener: LocationListener? = null
    val dozeTask: Runnable = object : Runnable {
        override fun run() {
            // Reacquires the wake lock if it was released, then reposts itself; it repeats every
            // minute until removed from the handler.
            wakeLock?.let { if (!it.isHeld) it.acquire() }
            handler.postDelayed(this, DOZE_CHECK_MILLIS)
        }
    }
    /**
     * The same object as dozeTask, so removing callbacks with either name stops the cycle.
     */
    val pendingRunnable: Runnable get() = dozeTask

    companion object {
        const val DOZE_CHECK_MILLIS = 60_000L
    }
}

/** Builds and shows the positioning service's notification for a status. */
internal class ServiceNotifier(private val service: PositioningService) {
    /**
     * The text is the status name in lower case with spaces for underscores, so STOPPED shows as
     * "stopped". When alert is false, updates do not sound again.
     */
    fun create(status: LocationStatus, alert: Boolean, ongoing: Boolean): Notification =
        NotificationFactory.create(service, null)
            .setContentText(status.name.lowercase().replace('_', ' '))
            .setOnlyAlertOnce(!alert)
            .setOngoing(ongoing)
            .build()

    fun show(notification: Notification) {
        (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val NOTIFICATION_ID = 191919
    }
}

/** Movement watch of the battery saver; BatterySaverEnterRunnable asks whether it is active. */
class MovementDetector {
    @JvmField var listener: Any? = null
    @Volatile private var active = false

    companion object {
        @JvmStatic
        fun isActive(detector: MovementDetector) = detector.active
    }
}

/** The battery saver of a positioning service, as BatterySaverEnterRunnable reads it. */
internal class BatterySaver(@JvmField val positioningService: PositioningService) {
    inner class MovementListener {
        /**
         * Gives code holding only the inner listener a reference to its BatterySaver.
         */
        @JvmField val outer = this@BatterySaver
    }
}

/** Which sensors calibration reads, and the listener that feeds the calibrators. */
class CalibrationSensors(context: Context, private val calibrators: List<Calibrator>) {
    @JvmField val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Each sensor is null when the device lacks it, and start then skips it.
     */
    @JvmField val barometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
    @JvmField val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    @JvmField val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    @JvmField val gyroscope: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    @JvmField val listener: SensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Every event goes to every calibrator; each keeps only events of its own sensor type
            // while it runs.
            for (c in calibrators) c.onSample(event.sensor.type, event.values)
            // Also fans out to the inertial listeners with at most the first six values, copied so
            // that a reused event array cannot change the sample; three values give a
            // three-element array.
            SensorRegistry.instance.dispatch(MeasurementSample(System.currentTimeMillis(), event.values.copyOf(6.coerceAtMost(event.values.size)), 1f, 1))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun unregister() {
        sensorManager.unregisterListener(listener)
    }
}

/**
 * Averages the readings of one sensor while calibration runs (the bias of a phone lying still)
 * and stores the result in the SDK's preferences.
 */
class Calibrator(private val context: Context, private val sensorType: Int) {
    private val sum = DoubleArray(3)
    private var count = 0
    @Volatile var running = false
        private set

    fun start() {
        running = true
    }

    @Synchronized
    fun onSample(type: Int, values: FloatArray) {
        if (!running || type != sensorType) return
        // Adds up at most the first three axes; a sample with fewer values adds only those it has.
        for (i in 0 until minOf(3, values.size)) sum[i] += values[i].toDouble()
        count++
    }

    /** Stops and stores the mean (nothing is stored without samples); returns it. */
    @Synchronized
    fun stop(): DoubleArray? {
        running = false
        // Without samples nothing is stored and null is returned; the sums are already zero then.
        if (count == 0) return null
        // Example: sums [0.3, 0.0, -0.6] over 3 samples give the mean [0.1, 0.0, -0.2].
        val mean = DoubleArray(3) { sum[it] / count }
        // Stored as comma-joined text under "bias_" plus the sensor type number, for example
        // "bias_4" for the gyroscope; apply() writes in the background.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("bias_$sensorType", mean.joinToString(","))
            .apply()
        // Resets the sums so the next run starts from zero.
        sum.fill(0.0)
        count = 0
        return mean
    }

    companion object {
        const val PREFERENCES = "zaltaren_calibration"
    }
}

/** The notification shown while calibration runs. */
class CalibrationNotification(private val context: Context) {
    private val manager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun show(notification: Notification?, ble: Boolean, gyroscope: Boolean, barometer: Boolean) {
        // Example: ble off, gyroscope on, barometer on gives "Calibrating gyroscope, barometer";
        // with all three off the text is "Calibrating sensors".
        val parts = listOfNotNull("BLE".takeIf { ble }, "gyroscope".takeIf { gyroscope }, "barometer".takeIf { barometer })
        // A notification passed in is shown unchanged; only when it is null is the default one
        // built.
        val shown = notification ?: NotificationFactory.create(context, null)
            .setContentTitle("Calibrating")
            .setContentText(if (parts.isEmpty()) "Calibrating sensors" else "Calibrating " + parts.joinToString(", "))
            .build()
        manager.notify(NOTIFICATION_ID, shown)
    }

    fun cancel() {
        manager.cancel(NOTIFICATION_ID)
    }

    companion object {
        /**
         * A different id from the service notification, so the two do not replace each other.
         */
        const val NOTIFICATION_ID = 191920
    }
}

/**
 * Sensor calibration (CalibrationService commands 1 start and 2 stop): the gyroscope is calibrated
 * by default, the magnetometer when useSecondaryCalibrator is set.
 */
class CalibrationController(private val context: Context) {
    enum class CalibrationState { STOPPED, STARTED, SAVING }

    @JvmField @Volatile var state = CalibrationState.STOPPED
    @JvmField val calibrationNotification = CalibrationNotification(context)
    @JvmField var useSecondaryCalibrator = false
    @JvmField val primaryCalibrator = Calibrator(context, Sensor.TYPE_GYROSCOPE)
    @JvmField val secondaryCalibrator = Calibrator(context, Sensor.TYPE_MAGNETIC_FIELD)
    @JvmField val sensors = CalibrationSensors(context, listOf(primaryCalibrator, secondaryCalibrator))

    /** Clears what a previous run left shown; the samples of a running calibration are kept. */
    fun reset() {
        calibrationNotification.cancel()
    }

    @Synchronized
    fun start() {
        calibrationNotification.show(
            ForegroundServiceHolder.notification, PositioningConfig.bleCalibration,
            PositioningConfig.gyroscopeCalibration, PositioningConfig.barometerCalibration
        )
        // Only one calibrator runs; the idle one ignores samples and stores nothing on stop.
        if (useSecondaryCalibrator) secondaryCalibrator.start() else primaryCalibrator.start()
        // The rates (periods in microseconds; 3 is SENSOR_DELAY_NORMAL) the battery saver uses on resume.
        val rates = listOf(sensors.barometer to 100000, sensors.accelerometer to 5000, sensors.magnetometer to SensorManager.SENSOR_DELAY_NORMAL, sensors.gyroscope to 5000)
        for ((sensor, rate) in rates) {
            // Sensors the device lacks are skipped, and every sensor present shares the one
            // listener.
            if (sensor != null) sensors.sensorManager.registerListener(sensors.listener, sensor, rate)
        }
        state = CalibrationState.STARTED
    }

    /** Stores the calibration; throws IllegalStateException when none is running. */
    @Synchronized
    fun stop() {
        // Only STOPPED refuses. STARTED, and SAVING if it is ever set, go on to store the results.
        if (state == CalibrationState.STOPPED) {
            throw IllegalStateException("Calibration is not running")
        }
        sensors.unregister()
        // Both calibrators are stopped, but only the running one has samples, so only it writes a
        // bias.
        primaryCalibrator.stop()
        secondaryCalibrator.stop()
        calibrationNotification.cancel()
        state = CalibrationState.STOPPED
    }
}

/** Loads trainer geofences for a service. */
interface TrainerListener

enum class ServiceStatus { STARTED, STOPPED }

/** A trainer listener that belongs to the global mode's location manager. */
internal class ServiceTrainerListener(val service: GlobalLocationManager) : TrainerListener

internal fun GlobalLocationManager.notifyError(error: Error) {
    callback?.onError(error)
}

internal fun GlobalLocationManager.notifyStatusChanged(status: ServiceStatus) {
    // Any status other than STOPPED is reported as STARTED.
    callback?.onStatusChanged(if (status == ServiceStatus.STOPPED) LocationStatus.STOPPED else LocationStatus.STARTED)
}
