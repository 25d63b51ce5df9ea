/*
 * Repeats building scans every ten seconds. start clears the detected id, creates a Handler on the
 * calling thread's Looper and runs a scan cycle. Each cycle clears the scanner's results,
 * candidates and count, then registers the shared listener for both the default BLE and the
 * default scan configuration. Each detection stores the id and posts the next cycle ten seconds
 * later; stop removes every pending post and stops the scanner.
 */
package es.zaltaren.sdk.internal

import android.os.Handler

internal class BuildingDetector(private val buildingDetectorCallbacks: BuildingScanner) {

    private var handler: Handler? = null
    private val scanIntervalMillis: Long = 10_000
    private var buildingId: String? = null
    private var running = false


    fun start() {
        running = true
        buildingId = null
        handler = Handler()
        startScanning()
    }

    private fun startScanning() {
        val callback = object : BuildingScanner.Callback {
            override fun onBuildingDetected(buildingId: String) {
                this@BuildingDetector.buildingId = buildingId
                scheduleRescan()
            }

        }
        buildingDetectorCallbacks.callback = callback
        buildingDetectorCallbacks.scanResults.clear()
        buildingDetectorCallbacks.buildingCandidates.clear()
        buildingDetectorCallbacks.scanCount = 0
        buildingDetectorCallbacks.scanner.register(
            buildingDetectorCallbacks.scanListener,
            SensorScanner.BleConfiguration.Default
        )
        buildingDetectorCallbacks.scanner.register(
            buildingDetectorCallbacks.scanListener,
            SensorScanner.ScanConfiguration.Default
        )
    }

    private fun scheduleRescan() {
        // After stop the handler is null, so a detection that arrives late schedules nothing.
        handler?.postDelayed({ startScanning() }, scanIntervalMillis)
    }


    fun stop() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        buildingDetectorCallbacks.stop()
        buildingId = null
        running = false
    }
}
