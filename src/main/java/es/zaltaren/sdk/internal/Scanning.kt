/*
 * Collects the phone's BLE and Wi-Fi readings on a main-looper Handler and hands them to
 * registered listeners. It also holds what builds on those readings: building detection by
 * access-point votes, a beacon upload session, and the state of the global mode's outdoor start.
 * SensorScanner keeps one listener list per radio. The first registration of a kind starts that
 * kind's repeating task, and the last unregistration stops it. BeaconScanner fills a map from the
 * Android scan callback, and the BLE task drains it once per period. BuildingScanner registers as
 * a Wi-Fi listener and removes itself once it has seen enough scans to decide.
 */
package es.zaltaren.sdk.internal

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.hardware.SensorEventListener
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import es.zaltaren.sdk.model.location.Location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconParser
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext

/** The beacons of one BLE scan period. */
class BleData(val timestamp: Long, val beacons: List<Beacon>)

/** The access points of one Wi-Fi scan: BSSID (lower case) to RSSI. */
class WifiData(val timestamp: Long, val accessPoints: Map<String, Int>)

/**
 * Aliases, so the two names refer to exactly the same types with no extra behavior.
 */
typealias ScanListener = SensorScanner.ScanListener
typealias UnifiedScanner = SensorScanner

/**
 * The phone's BLE and Wi-Fi scans for whoever registers: Wi-Fi results every scan period from
 * WifiManager, BLE advertisements parsed as iBeacons, sorted strongest first, every BLE period.
 */
open class SensorScanner(context: Context) {
    /**
     * Both methods have empty defaults, so a listener overrides only the kind it registers for; a
     * listener registered for both kinds receives both.
     */
    interface ScanListener {
        fun onBleData(bleData: BleData) {}
        fun onWifiData(wifiData: WifiData) {}
    }

    /**
     * The BLE period a listener asks for; the shared BLE task actually repeats at the shortest
     * period among all registered BLE listeners.
     */
    class BleConfiguration(val periodMillis: Long) {
        companion object {
            @JvmField
            val Default = BleConfiguration(1100)
        }
    }

    /**
     * The Wi-Fi period a listener asks for, shortened to the minimum across listeners the same way
     * as the BLE period.
     */
    class ScanConfiguration(val periodMillis: Long) {
        companion object {
            @JvmField
            val Default = ScanConfiguration(5000)
        }
    }

    /**
     * The application context is kept when there is one, so the scanner does not hold an Activity
     * alive; otherwise the given context is used.
     */
    private val appContext = context.applicationContext ?: context
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lists let the tasks iterate while register or unregister change the lists,
     * without a ConcurrentModificationException.
     */
    private val bleListeners = CopyOnWriteArrayList<BleListenerHolder>()
    private val wifiListeners = CopyOnWriteArrayList<Pair<ScanListener, ScanConfiguration>>()
    private val beaconScanner = BeaconScanner()
    private val wifiTask = object : Runnable {
        @Suppress("DEPRECATION")
        override fun run() {
            // With no Wi-Fi listeners the task returns without reposting, which ends its cycle
            // until a new first registration posts it again.
            if (wifiListeners.isEmpty()) return
            val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wifi != null) {
                // A new scan is requested only when throttling is ignored or WifiScanThrottle
                // allows it. Either way, the data delivered is whatever WifiManager holds at this
                // moment, which may come from an earlier scan.
                if (NavigationConfig.ignoreWifiThrottling || WifiScanThrottle.shouldScan(appContext, false)) wifi.startScan()
                // BSSIDs are lower-cased so lookups match whatever case the platform reports. A
                // BSSID listed twice keeps the last level, because associate overwrites earlier
                // keys.
                val data = WifiData(System.currentTimeMillis(), wifi.scanResults.orEmpty().associate { it.BSSID.lowercase() to it.level })
                for ((l, _) in wifiListeners) l.onWifiData(data)
            }
            // Reposts at the shortest listener period. For example, listeners at 5000 and 2000 ms
            // give a 2000 ms cycle for both; no listener gets its own slower schedule.
            wifiListeners.minOfOrNull { it.second.periodMillis }?.let { handler.postDelayed(this, it) }
        }
    }
    private val bleTask = object : Runnable {
        override fun run() {
            if (bleListeners.isEmpty()) return
            // drain() empties the beacon map, so each period carries only the beacons seen since
            // the previous one, and every listener receives the same list.
            val data = BleData(System.currentTimeMillis(), beaconScanner.drain())
            for (h in bleListeners) h.scannerListener.onBleData(data)
            // Like the Wi-Fi task, repeats at the minimum BLE period; the task stops once the list
            // is empty.
            bleListeners.minOfOrNull { it.listenerConfigurationBle.periodMillis }?.let { handler.postDelayed(this, it) }
        }
    }

    fun register(listener: ScanListener, configuration: BleConfiguration) {
        val first = bleListeners.isEmpty()
        bleListeners.add(BleListenerHolder(listener, configuration))
        // Only the first BLE listener starts the radio scan and schedules the task, after its own
        // period. Later listeners join the cycle that is already running.
        if (first) {
            beaconScanner.start()
            handler.postDelayed(bleTask, configuration.periodMillis)
        }
    }

    fun register(listener: ScanListener, configuration: ScanConfiguration) {
        val first = wifiListeners.isEmpty()
        wifiListeners.add(listener to configuration)
        // The Wi-Fi task is posted with no delay, so the first delivery comes at once, carrying
        // the results WifiManager already holds.
        if (first) handler.post(wifiTask)
    }

    /**
     * Removes the listener from both lists by identity, including every duplicate registration.
     * Each radio stops only when its own list is empty.
     */
    fun unregister(listener: ScanListener) {
        bleListeners.removeAll { it.scannerListener === listener }
        wifiListeners.removeAll { it.first === listener }
        if (bleListeners.isEmpty()) {
            beaconScanner.stop()
            handler.removeCallbacks(bleTask)
        }
        if (wifiListeners.isEmpty()) handler.removeCallbacks(wifiTask)
    }
}

/** Wi-Fi-only listener settings of a scan. */
object WifiScanner {
    /**
     * Extends the shared listener, so a Wi-Fi-only listener registers with SensorScanner directly.
     */
    interface ScanListener : SensorScanner.ScanListener
    class ListenerConfiguration(val periodMillis: Long)
}

/** BLE advertisements (as Android's scanner reports them) parsed as iBeacons. */
class BeaconScanner {
    /**
     * Advertisements that do not fit this layout make fromScanData return null, and the callback
     * skips them.
     */
    private val parser = BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
    /**
     * Insertion-ordered map keyed by id1, id2 and id3 joined together; repeated advertisements of
     * one beacon within a period keep only the latest reading.
     */
    private val seen = LinkedHashMap<String, Beacon>()
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val bytes = result.scanRecord?.bytes ?: return
            // Converts the scan timestamp from nanoseconds to milliseconds by integer division.
            val beacon = parser.fromScanData(bytes, result.rssi, result.device, result.timestampNanos / 1_000_000) ?: return
            // Guarded by the same lock as drain(), so a callback cannot add a beacon while drain()
            // copies and clears the map.
            synchronized(seen) { seen[beacon.id1.toString() + beacon.id2 + beacon.id3] = beacon }
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    fun start() {
        try {
            // With no adapter or no LE scanner (the latter is null while Bluetooth is off) the
            // call does nothing, and so the scanner delivers empty lists.
            BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.startScan(callback)
        } catch (e: SecurityException) {
            // without the Bluetooth permissions no beacon is seen
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    fun stop() {
        try {
            BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(callback)
        } catch (e: SecurityException) {
        }
    }

    /** The beacons seen since the last call, strongest first. */
    fun drain(): List<Beacon> = synchronized(seen) {
        // The copy and the clear happen under the lock together, so no beacon falls between them;
        // sorting then works on the copy.
        val list = ArrayList(seen.values)
        seen.clear()
        list.sortedWith(BeaconRssiComparator())
    }
}

/**
 * Finds the building the user is in from Wi-Fi scans: each access point known in the model
 * access points votes for its building; after three scans the building with most votes wins.
 */
internal class BuildingScanner(val scanner: SensorScanner, private val modelAps: ModelApsDao) {
    interface Callback {
        fun onBuildingDetected(buildingId: String)
    }

    var callback: Callback? = null
    /** Also told of each detection (the global mode starts positioning with it). */
    var onDetected: ((String) -> Unit)? = null
    /**
     * scanResults keeps every delivered scan. buildingCandidates maps a building id to its vote
     * count over all scans.
     */
    val scanResults: MutableList<WifiData> = ArrayList()
    val buildingCandidates: MutableMap<String, Int> = HashMap()
    var scanCount = 0
    val scanListener: ScanListener = object : ScanListener {
        override fun onWifiData(wifiData: WifiData) {
            scanResults.add(wifiData)
            scanCount++
            for (bssid in wifiData.accessPoints.keys) {
                // Each known BSSID adds one vote per scan, so an access point seen in all three
                // scans votes three times; BSSIDs the model does not know are ignored.
                modelAps.buildingOf(bssid)?.let { buildingCandidates[it] = (buildingCandidates[it] ?: 0) + 1 }
            }
            // Counts are never reset. If scanListener is registered again, it decides on its next
            // scan using the earlier votes as well.
            if (scanCount >= SCANS_PER_DECISION) {
                scanner.unregister(this)
                // Example: votes A=5 and B=2 give A to both callback and onDetected. With no votes
                // nothing is reported, though the listener has already been removed.
                buildingCandidates.maxByOrNull { it.value }?.let {
                    callback?.onBuildingDetected(it.key)
                    onDetected?.invoke(it.key)
                }
            }
        }
    }

    /**
     * Unregistering a listener that is already removed does nothing, so stop() also works after a
     * detection.
     */
    fun stop() {
        scanner.unregister(scanListener)
        callback = null
    }

    companion object {
        const val SCANS_PER_DECISION = 3
    }
}

/** A scan session that knows the user's location and what to do with BLE data seen there. */
internal interface LocationScanSession : CoroutineScope {
    val currentLocation: Location?
    val isScanning: Boolean
    /**
     * Called with each BLE period's data together with the location the session holds for it.
     */
    suspend fun processBleData(bleData: BleData, location: Location)
}

/**
 * While positioning, the beacons seen near the user go to the realtime uploader, which reports
 * the followed beacon tags at the user's location.
 */
internal class BeaconLocationScanSession(
    override val unifiedScanner: UnifiedScanner,
    private val uploader: LocationUploader,
    override val coroutineContext: CoroutineContext = Dispatchers.IO
) : ScanDataListener(unifiedScanner), LocationScanSession {
    /**
     * Volatile because these flags are written by start and stop while other threads, such as the
     * coroutines on coroutineContext, may read them.
     */
    @Volatile
    override var currentLocation: Location? = null
    @Volatile
    override var isScanning = false

    fun start() {
        isScanning = true
        // Registers with the default BLE configuration, so data arrives every 1100 ms while this
        // is the fastest listener.
        unifiedScanner.register(this, SensorScanner.BleConfiguration.Default)
    }

    fun stop() {
        isScanning = false
        unifiedScanner.unregister(this)
    }

    override suspend fun processBleData(bleData: BleData, location: Location) {
        // Periods with no beacons add nothing. The uploader's queue is then trimmed from its
        // oldest end; for example, 21 entries lose the one at index 0.
        if (bleData.beacons.isNotEmpty()) uploader.beaconResults.add(BeaconResult(bleData.timestamp, bleData.beacons))
        while (uploader.beaconResults.size > MAX_RESULTS) uploader.beaconResults.removeAt(0)
    }

    companion object {
        const val MAX_RESULTS = 20
    }
}

/** Receives rotation-vector readings. */
interface RotationEventListener : SensorEventListener

/** One sensor observation of a positioning session. */
class Observation(val timestamp: Long, val type: Int, val values: FloatArray)

/** The outdoor start of the global mode, as PositioningStarter polls it. */
enum class PositioningState { STOPPED, INITIALIZING, NO_OUTDOOR_LOCATION, STARTED }

/**
 * Waits for an outdoor (GPS or network) location before the global mode reports STARTED.
 */
class PositioningController(context: Context) {
    /** Whether the location permission has been granted. */
    class ConditionMonitor(private val context: Context) {
        /**
         * Only the fine location permission counts as the condition being met.
         */
        fun isMet(): Boolean = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /** The last outdoor location Android knows, read again on refresh(). */
    class OutdoorLocationProvider(private val context: Context) {
        @JvmField
        @Volatile
        var lastLocation: android.location.Location? = null

        @SuppressLint("MissingPermission")
        fun refresh() {
            // Takes the newest last-known fix, by time, over the enabled providers. When there is
            // none, or the permission is missing, the previous lastLocation stays.
            lastLocation = try {
                val manager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
                manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            } catch (e: SecurityException) {
                null
            } ?: lastLocation
        }
    }

    class Logger {
        val lines: MutableList<String> = CopyOnWriteArrayList()
        fun log(line: String) {
            lines.add(line)
        }
    }

    @JvmField @Volatile var state = PositioningState.STOPPED
    @JvmField val conditionMonitor = ConditionMonitor(context)
    @JvmField @Volatile var halted = false
    @JvmField @Volatile var outdoorLocation: android.location.Location? = null
    @JvmField val locationProvider = OutdoorLocationProvider(context)
    @JvmField val logger = Logger()
    @JvmField @Volatile var ready = false
    @JvmField var retries = 0
    /**
     * Written only through setStarted, so Java callers change it through the companion.
     */
    @Volatile var started = false
        private set

    fun setState(state: PositioningState) {
        this.state = state
        logger.log("state $state")
    }

    companion object {
        @JvmStatic
        fun onConditionMet(controller: PositioningController) {
            // An outdoor location that is already set is kept. Only a null one takes the location
            // the provider just refreshed.
            controller.ready = true
            controller.locationProvider.refresh()
            controller.outdoorLocation = controller.outdoorLocation ?: controller.locationProvider.lastLocation
        }

        @JvmStatic
        fun setStarted(controller: PositioningController, started: Boolean) {
            controller.started = started
        }

        /** Counts the attempts afresh and tries again after the delay. */
        @JvmStatic
        fun scheduleRetry(controller: PositioningController, handler: Handler, runnable: Runnable, delayMillis: Long) {
            // Resets the retry count before posting, so the retried runnable counts its attempts
            // from zero again.
            controller.retries = 0
            handler.postDelayed(runnable, delayMillis)
        }
    }
}

/** The location service's client, whose sessions SessionBroadcastRunnable announces by local broadcast. */
class LocationServiceClient(@JvmField val context: Context)
