/*
 * An Android service that positioning code binds to and that it can promote to a foreground
 * location service when asked. onStartCommand reads two boolean extras. If foreground is not
 * allowed, the service stops at once. If foreground is requested, it shows the held notification
 * or a newly built one. A process-wide ServiceRunState, keyed to FGPositioningService and locked
 * on itself, coordinates starts and stops: stopService defers a stop while a start is still
 * running, and onStartCommand ends the start and carries out any deferred stop. Callers reach the
 * instance through LocalBinder and use stop, resume and stopTimers, which cancel the position
 * timeout and the location timer held in its fields.
 */
package es.zaltaren.sdk.location.internal

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import es.zaltaren.sdk.internal.CalibrationController
import es.zaltaren.sdk.internal.Dependencies
import es.zaltaren.sdk.internal.ForegroundServiceHolder
import es.zaltaren.sdk.internal.LocationTimer
import es.zaltaren.sdk.internal.NotificationFactory
import es.zaltaren.sdk.internal.PositionTimeout
import es.zaltaren.sdk.internal.ServerDispatcher
import es.zaltaren.sdk.internal.ServiceNotifier
import es.zaltaren.sdk.internal.ServiceRunState
import es.zaltaren.sdk.internal.ServiceUtils
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Location

/**
 * Service bound while positioning is active. It can run in the foreground
 * when the start intent asks for it.
 */
internal open class PositioningService : Service() {

    companion object {
        private val TAG = "PositioningService"
        /**
         * One state for the whole process, keyed to FGPositioningService; every read and write in
         * this class holds its lock.
         */
        private val serviceRunState = ServiceRunState(FGPositioningService::class.java)

        /**
         * Stops the [FGPositioningService] if started.
         * @param context used to call [Context.stopService]
         */
        @JvmStatic
        fun stopService(context: Context) {
            // Holding the same lock that onStartCommand uses to clear starting means a stop asked
            // for during a start is either deferred or sent directly, and is not lost between the
            // two.
            synchronized(serviceRunState) {
                // While the service is still starting, the stop is deferred to onStartCommand
                if (serviceRunState.starting) {
                    serviceRunState.stopRequested = true
                } else {
                    context.stopService(Intent(context, serviceRunState.serviceClass))
                }
            }
        }

        /** The start and stop flags shared with the location manager. */
        @JvmStatic
        val runState: ServiceRunState get() = serviceRunState
    }

    private lateinit var serviceUtils: ServiceUtils

    /**
     * Set by onDestroy and by a deferred stop; onStartCommand reads it to pick its return value.
     */
    private var destroyed: Boolean = false
    /**
     * Set by the first start command that was not stopped, after which later commands return
     * START_STICKY.
     */
    private var commandStarted = false
    var locationListener: LocationListener? = null
    private val binder = LocalBinder()
    /**
     * Records whether onStartCommand promoted the service; onDestroy tears down the foreground
     * state only when it is true.
     */
    private var foreground: Boolean = false
    var positionTimeout: PositionTimeout? = null
    var locationTimer: LocationTimer? = null

    /** Battery saver: MOVEMENT positions as usual, STILL pauses the provider until the phone moves. */
    enum class Mode { MOVEMENT, STILL }

    @JvmField var mode = Mode.MOVEMENT
    @JvmField var calibrationController: CalibrationController = Dependencies.getCalibrationController()
    @JvmField var serverDispatcher: ServerDispatcher = Dependencies.serverDispatcher
    @JvmField var lastLocation: Location? = null
    /**
     * Starts as STARTING; resume sets it to STARTED.
     */
    @JvmField var status: LocationStatus = LocationStatus.STARTING
    @JvmField var ongoing = true
    @JvmField val notifier = ServiceNotifier(this)
    /**
     * The same object as notifier, under a second name.
     */
    @JvmField val notificationFactory = notifier

    fun serviceUtils(): ServiceUtils = serviceUtils

    /** Stops positioning in this service: the indoor and global timers. */
    fun stop() {
        stopTimers()
    }

    /** Back from the battery saver's STILL mode: the last location is kept for the restart. */
    fun resume() {
        // Prefers the dispatcher's latest location and keeps the one already held when the
        // dispatcher has none.
        lastLocation = serverDispatcher.lastLocation ?: lastLocation
        status = LocationStatus.STARTED
    }

    fun stopTimers() {
        // Under the timeout's lock, startTime is zeroed and the pending runnable is removed from
        // its handler before the callback is cancelled; the inner lock is on the same object and
        // is re-entrant, so it does not block.
        positionTimeout?.let { timeout ->
            synchronized(timeout) {
                synchronized(timeout) {
                    timeout.startTime = 0L
                    timeout.handler.removeCallbacks(timeout.timeoutRunnable)
                }
                timeout.callback.cancel()
            }
        }
        // A null timeout or timer is skipped, so calling this before either is set does nothing.
        locationTimer?.cancel()
    }

    override fun onCreate() {
        // serviceUtils is lateinit, so it must be assigned here before onStartCommand or onDestroy
        // read it.
        this.serviceUtils = ServiceUtils(this)
        super.onCreate()
    }

    override fun onDestroy() {
        destroyed = true
        // The wake lock, the foreground state and the pending runnable are torn down only when
        // onStartCommand made the service foreground.
        if (foreground) {
            serviceUtils.wakeLock?.release()
            serviceUtils.service.stopForeground(true)
            serviceUtils.handler.removeCallbacks(serviceUtils.pendingRunnable)
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var useForegroundService = false
        var foregroundServiceNotAllowed = false
        // A null intent, as when the system restarts a sticky service, leaves both flags false, so
        // the service stays in the background.
        if (intent != null) {
            useForegroundService =
                if (intent.hasExtra("es.zaltaren.sdk.EXTRA_USE_FOREGROUND_SERVICE"))
                    intent.getBooleanExtra("es.zaltaren.sdk.EXTRA_USE_FOREGROUND_SERVICE", false)
                else false

            foregroundServiceNotAllowed =
                if (intent.hasExtra("es.zaltaren.sdk.EXTRA_FOREGROUND_SERVICE_NOT_ALLOWED"))
                    intent.getBooleanExtra(
                        "es.zaltaren.sdk.EXTRA_FOREGROUND_SERVICE_NOT_ALLOWED",
                        false
                    )
                else false
        }
        // Checked before any foreground work, so the service stops without ever entering the
        // foreground.
        if (foregroundServiceNotAllowed) {
            stopSelf()
            return Service.START_NOT_STICKY
        }
        foreground = useForegroundService
        if (foreground) {
            // Uses the notification held by ForegroundServiceHolder and builds a default one only
            // when none is held.
            val notification: Notification = ForegroundServiceHolder.notification
                ?: NotificationFactory.createNotification(Dependencies.context, null)
            // From API 34 the foreground service type must be given, so location is passed there;
            // older versions use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                serviceUtils.service.startForeground(
                    ServiceNotifier.NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                serviceUtils.service.startForeground(ServiceNotifier.NOTIFICATION_ID, notification)
            }
        }


        // Ends the starting phase; a stop requested meanwhile through stopService is carried out
        // now, and its flag is cleared for the next start.
        synchronized(serviceRunState) {
            serviceRunState.starting = false
            if (serviceRunState.stopRequested) {
                serviceRunState.stopRequested = false
                stopSelf()
                destroyed = true
            } else {
                destroyed = false
            }
        }

        // Only the first command that was not stopped returns START_NOT_STICKY; for example, a
        // first start gives START_NOT_STICKY, while a second start, or one that ran a deferred
        // stop, gives START_STICKY.
        return if (!destroyed && !commandStarted) {
            commandStarted = true

            START_NOT_STICKY
        } else {
            START_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The same binder instance is returned for every bind.
        return binder
    }

    /**
     * onBind returns this one instance for every intent; it gives the bound service.
     */
    inner class LocalBinder : Binder() {
        val positioningService: PositioningService get() = this@PositioningService
    }

}
