/*
 * Immutable record of one beacon sighting, built only through create, which Java callers reach as
 * a static method.
 */
package es.zaltaren.sdk.internal.debug.sensor

/**
 * One beacon seen in a BLE scan. Its id joins major and minor (major << 16 | minor), the number
 * beacon tags are followed by.
 */
class BeaconScan private constructor(
    val timestamp: Long,
    val uuid: String,
    val major: Int,
    val minor: Int,
    val rssi: Int,
    val txPower: Int,
    val typeCode: String,
    val distance: Double,
    val battery: Int
) {
    /**
     * The mask keeps only the low 16 bits of minor, so minor cannot change major's bits; for
     * example, major 2 and minor 5 give 2 × 65536 + 5 = 131077.
     */
    fun getId(): Long = (major.toLong() shl 16) or (minor.toLong() and 0xffff)

    companion object {
        @JvmStatic
        fun create(
            timestamp: Long, uuid: String, major: Int, minor: Int, rssi: Int, txPower: Int,
            typeCode: String, distance: Double, battery: Int
        ) = BeaconScan(timestamp, uuid, major, minor, rssi, txPower, typeCode, distance, battery)
    }
}
