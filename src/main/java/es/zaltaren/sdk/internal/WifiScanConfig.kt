/*
 * Pairs a Wi-Fi scan listener with a listener configuration in one value.
 */
package es.zaltaren.sdk.internal

internal class WifiScanConfig(
    val scannerListener: WifiScanner.ScanListener,
    val listenerConfigurationWifi: WifiScanner.ListenerConfiguration
)
