/*
 * Immutable, parcelable positioning settings put together by Builder. Scalar settings are plain
 * fields, while the twelve on/off sensor and mode options live in one BooleanArray indexed by the
 * companion's constants and read through the use… methods. The constructor copies the lists and
 * the flag array, so a built request does not change when its builder does. Equality and hashing
 * compare one key list. writeToParcel and CREATOR must handle the same fields in the same order.
 */
package es.zaltaren.sdk.location

import android.app.Notification
import android.os.Parcel
import android.os.Parcelable
import es.zaltaren.sdk.model.cartography.Point

/**
 * What positioning should do: the building, the sensors, the intervals and the realtime sharing.
 * Built with [Builder]; two requests with the same settings are equal.
 */
class LocationRequest private constructor(b: Builder) : Parcelable {

    /** How often own locations are uploaded for realtime; a smaller interval is faster. */
    enum class RealtimeUpdateInterval(val interval: Long) {
        /**
         * Values grow in declaration order, from REALTIME's 1000 to NEVER's Long.MAX_VALUE.
         * Parcels store the ordinal, so reordering or inserting constants changes how existing
         * parcels are read back.
         */
        REALTIME(1000), FAST(5000), NORMAL(10000), SLOW(30000), BATTERY_SAVER(60000), NEVER(Long.MAX_VALUE)
    }

    /**
     * Also parceled by ordinal, so the order of these constants must stay fixed.
     */
    enum class MotionMode { BY_FOOT, BY_CAR, RANDOM }

    /** Options of the global (indoor and outdoor) mode. */
    class OutdoorLocationOptions(val buildingDetector: BuildingDetectorOptions = BuildingDetectorOptions())

    /** Which sensors the building detector of the global mode scans with. */
    class BuildingDetectorOptions(private val wifi: Boolean = true, private val ble: Boolean = false) {
        fun useWifi() = wifi
        fun useBle() = ble
    }

    val buildingIdentifier: String = b.buildingIdentifier
    val interval: Long = b.interval
    val smallestDisplacement: Float = b.smallestDisplacement
    val realtimeUpdateInterval: RealtimeUpdateInterval = b.realtimeUpdateInterval
    val motionMode: MotionMode = b.motionMode
    val isLocationDelimitedByRoute: Boolean = b.locationDelimitedByRoute
    /**
     * ArrayList(...) copies, so adding to the builder after build() leaves this request's lists
     * unchanged.
     */
    val routePoints: List<Point> = ArrayList(b.routePoints)
    val routeId: Int = b.routeId
    val isPreloadInfo: Boolean = b.preloadInfo
    val beaconFilters: List<String> = ArrayList(b.beaconFilters)
    val isIgnoreWifiThrottling: Boolean = b.ignoreWifiThrottling
    val foregroundServiceNotification: Notification? = b.foregroundServiceNotification
    val foregroundServiceNotificationOptions: ForegroundServiceNotificationOptions? = b.foregroundServiceNotificationOptions
    val outdoorLocationOptions: OutdoorLocationOptions = b.outdoorLocationOptions
    /**
     * copyOf gives the request a flag array of its own. Builder(request) copies it back with
     * copyInto.
     */
    private val flags: BooleanArray = b.flags.copyOf()

    /**
     * Each accessor reads one slot of flags through an index constant; for example, useGps() reads
     * flags[3].
     */
    fun useWifi() = flags[WIFI]
    fun useBle() = flags[BLE]
    fun autoEnableBleDuringPositioning() = flags[AUTO_BLE]
    fun useGps() = flags[GPS]
    fun useCompass() = flags[COMPASS]
    fun useGyro() = flags[GYRO]
    fun useBarometer() = flags[BAROMETER]
    fun useForegroundService() = flags[FOREGROUND]
    fun avoidDoze() = flags[AVOID_DOZE]
    fun useGlobalLocation() = flags[GLOBAL]
    fun useLocationsCache() = flags[CACHE]
    fun useDeadReckoning() = flags[DEAD_RECKONING]

    /**
     * Fixes the fields that count for equality, in a fixed order. Points are reduced to building,
     * floor, coordinate and cartesian coordinate. flags becomes a List because arrays compare by
     * identity, so two equal flag arrays would otherwise make equal requests unequal.
     */
    private fun key(): List<Any?> = listOf(
        buildingIdentifier, interval, smallestDisplacement, realtimeUpdateInterval, motionMode,
        isLocationDelimitedByRoute, routePoints.map { listOf(it.buildingIdentifier, it.floorIdentifier, it.coordinate, it.cartesianCoordinate) },
        routeId, isPreloadInfo, beaconFilters, isIgnoreWifiThrottling, foregroundServiceNotification,
        outdoorLocationOptions.buildingDetector.useWifi(), outdoorLocationOptions.buildingDetector.useBle(), flags.toList()
    )

    /**
     * equals and hashCode both come from key(), so equal requests always hash alike and behave
     * consistently as map keys or set members.
     */
    override fun equals(other: Any?) = other is LocationRequest && key() == other.key()
    override fun hashCode() = key().hashCode()
    override fun toString() = "LocationRequest(building=$buildingIdentifier, interval=$interval, realtime=$realtimeUpdateInterval, global=${useGlobalLocation()})"

    override fun describeContents() = 0

    /**
     * Write order is: building, interval, displacement, realtime and motion ordinals, routeId,
     * beacon filters, a five-slot boolean array (delimited, preload, ignore throttling, detector
     * wifi, detector ble), the flag array, the point count followed by the points, then the
     * notification. createFromParcel reads in exactly this order, so any change must be made on
     * both sides.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(buildingIdentifier)
        dest.writeLong(interval)
        dest.writeFloat(smallestDisplacement)
        dest.writeInt(realtimeUpdateInterval.ordinal)
        dest.writeInt(motionMode.ordinal)
        dest.writeInt(routeId)
        dest.writeStringList(beaconFilters)
        dest.writeBooleanArray(booleanArrayOf(isLocationDelimitedByRoute, isPreloadInfo, isIgnoreWifiThrottling,
            outdoorLocationOptions.buildingDetector.useWifi(), outdoorLocationOptions.buildingDetector.useBle()))
        // this.flags is needed here because the Int parameter named flags hides the property. The
        // plain flags passed with the notification below is that parameter.
        dest.writeBooleanArray(this.flags)
        dest.writeInt(routePoints.size)
        for (p in routePoints) p.writeTo(dest)
        dest.writeParcelable(foregroundServiceNotification, flags)
    }

    companion object {
        /**
         * Slots of the flags array. Builder allocates BooleanArray(12) for indexes 0 to 11, so a
         * new flag needs both a new constant and a larger array.
         */
        private const val WIFI = 0
        private const val BLE = 1
        private const val AUTO_BLE = 2
        private const val GPS = 3
        private const val COMPASS = 4
        private const val GYRO = 5
        private const val BAROMETER = 6
        private const val FOREGROUND = 7
        private const val AVOID_DOZE = 8
        private const val GLOBAL = 9
        private const val CACHE = 10
        private const val DEAD_RECKONING = 11

        @JvmField
        val CREATOR = object : Parcelable.Creator<LocationRequest> {
            override fun createFromParcel(source: Parcel): LocationRequest {
                // A null building string becomes empty, the same as the builder default.
                val b = Builder().buildingIdentifier(source.readString() ?: "")
                    .interval(source.readLong())
                    .smallestDisplacement(source.readFloat())
                    .realtimeUpdateInterval(RealtimeUpdateInterval.values()[source.readInt()])
                    .motionMode(MotionMode.values()[source.readInt()])
                    .routeId(source.readInt())
                // A null list read from the parcel adds no filters.
                b.beaconFilters.addAll(source.createStringArrayList() ?: emptyList())
                // misc holds the five booleans written in the first array. !! throws
                // NullPointerException if the parcel holds null there.
                val misc = source.createBooleanArray()!!
                b.locationDelimitedByRoute(misc[0]).preloadInfo(misc[1]).ignoreWifiThrottling(misc[2])
                    .outdoorLocationOptions(OutdoorLocationOptions(BuildingDetectorOptions(misc[3], misc[4])))
                // copyInto writes the stored flags over the builder defaults from index 0. An
                // array longer than 12 throws, and a shorter one leaves the remaining slots at
                // their defaults.
                source.createBooleanArray()!!.copyInto(b.flags)
                repeat(source.readInt()) { b.routePoints.add(Point.readFrom(source)) }
                // Using Notification's class loader lets the parcel rebuild the platform
                // Notification type.
                b.foregroundServiceNotification(source.readParcelable(Notification::class.java.classLoader))
                return b.build()
            }

            override fun newArray(size: Int) = arrayOfNulls<LocationRequest>(size)
        }
    }

    /**
     * Mutable settings collector. Its fields are internal so that the copy constructor and CREATOR
     * can fill them directly, and each setter returns the builder through apply for chaining.
     */
    class Builder() {
        internal var buildingIdentifier = ""
        /**
         * Other defaults are a 1000 interval, no minimum displacement, realtime NEVER and motion
         * BY_FOOT.
         */
        internal var interval = 1000L
        internal var smallestDisplacement = 0f
        internal var realtimeUpdateInterval = RealtimeUpdateInterval.NEVER
        internal var motionMode = MotionMode.BY_FOOT
        internal var locationDelimitedByRoute = false
        internal val routePoints = ArrayList<Point>()
        internal var routeId = 0
        internal var preloadInfo = false
        internal val beaconFilters = ArrayList<String>()
        internal var ignoreWifiThrottling = false
        internal var foregroundServiceNotification: Notification? = null
        internal var foregroundServiceNotificationOptions: ForegroundServiceNotificationOptions? = null
        internal var outdoorLocationOptions = OutdoorLocationOptions()
        // wifi, ble and dead reckoning are on by default
        internal val flags = BooleanArray(12).also { it[WIFI] = true; it[BLE] = true; it[DEAD_RECKONING] = true }

        /**
         * Lists and flags are copied so edits here leave the request untouched.
         * outdoorLocationOptions and both notification objects are shared by reference.
         */
        constructor(request: LocationRequest) : this() {
            buildingIdentifier = request.buildingIdentifier
            interval = request.interval
            smallestDisplacement = request.smallestDisplacement
            realtimeUpdateInterval = request.realtimeUpdateInterval
            motionMode = request.motionMode
            locationDelimitedByRoute = request.isLocationDelimitedByRoute
            routePoints.addAll(request.routePoints)
            routeId = request.routeId
            preloadInfo = request.isPreloadInfo
            beaconFilters.addAll(request.beaconFilters)
            ignoreWifiThrottling = request.isIgnoreWifiThrottling
            foregroundServiceNotification = request.foregroundServiceNotification
            foregroundServiceNotificationOptions = request.foregroundServiceNotificationOptions
            outdoorLocationOptions = request.outdoorLocationOptions
            request.flags.copyInto(flags)
        }

        fun buildingIdentifier(id: String) = apply { buildingIdentifier = id }
        fun interval(millis: Long) = apply { interval = millis }
        fun smallestDisplacement(meters: Float) = apply { smallestDisplacement = meters }
        fun realtimeUpdateInterval(value: RealtimeUpdateInterval) = apply { realtimeUpdateInterval = value }
        fun motionMode(mode: MotionMode) = apply { motionMode = mode }
        fun locationDelimitedByRoute(value: Boolean) = apply { locationDelimitedByRoute = value }
        /**
         * Appends to the points already set; no setter here clears them.
         */
        fun addRoutePoints(points: List<Point>) = apply { routePoints.addAll(points) }
        fun routeId(id: Int) = apply { routeId = id }
        fun preloadInfo(value: Boolean) = apply { preloadInfo = value }
        /**
         * Null is ignored, so addBeaconFilters(null) leaves the filters unchanged; otherwise it
         * appends.
         */
        fun addBeaconFilters(filters: List<String>?) = apply { filters?.let { beaconFilters.addAll(it) } }
        fun ignoreWifiThrottling(value: Boolean) = apply { ignoreWifiThrottling = value }
        fun foregroundServiceNotification(notification: Notification?) = apply { foregroundServiceNotification = notification }
        fun foregroundServiceNotificationOptions(options: ForegroundServiceNotificationOptions?) = apply { foregroundServiceNotificationOptions = options }
        fun outdoorLocationOptions(options: OutdoorLocationOptions) = apply { outdoorLocationOptions = options }
        fun useWifi(value: Boolean) = apply { flags[WIFI] = value }
        fun useBle(value: Boolean) = apply { flags[BLE] = value }
        fun autoEnableBleDuringPositioning(value: Boolean) = apply { flags[AUTO_BLE] = value }
        fun useGps(value: Boolean) = apply { flags[GPS] = value }
        fun useCompass(value: Boolean) = apply { flags[COMPASS] = value }
        fun useGyro(value: Boolean) = apply { flags[GYRO] = value }
        fun useBarometer(value: Boolean) = apply { flags[BAROMETER] = value }
        fun useForegroundService(value: Boolean) = apply { flags[FOREGROUND] = value }
        fun avoidDoze(value: Boolean) = apply { flags[AVOID_DOZE] = value }
        fun useGlobalLocation(value: Boolean) = apply { flags[GLOBAL] = value }
        fun useLocationsCache(value: Boolean) = apply { flags[CACHE] = value }
        fun useDeadReckoning(value: Boolean) = apply { flags[DEAD_RECKONING] = value }
        /**
         * Each call makes a new request with its own copies, so the builder can be changed and
         * built again.
         */
        fun build() = LocationRequest(this)
    }
}
