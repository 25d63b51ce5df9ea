/*
 * Passes BLE readings to a LocationScanSession for processing in a coroutine and ignores Wi-Fi
 * readings.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location
import kotlinx.coroutines.launch

internal abstract class ScanDataListener(
    open val unifiedScanner: UnifiedScanner
) : ScanListener {
    override fun onBleData(bleData: BleData) {
      // If the subclass is not a LocationScanSession, this cast throws ClassCastException.
      val locationScanSession = this as LocationScanSession
      val location: Location? = locationScanSession.currentLocation
      // BLE data is only handled while scanning with a known location
      if (location != null && locationScanSession.isScanning) {
        // The session is the coroutine scope, and the location used is the one read when the
        // callback fired.
        locationScanSession.launch {
          locationScanSession.processBleData(bleData, location)
        }
      }
    }

    override fun onWifiData(wifiData: WifiData) {}
}
