/*
 * Pairs a sensor scan listener with its BLE scan configuration.
 */
package es.zaltaren.sdk.internal

internal class BleListenerHolder(
    val scannerListener: SensorScanner.ScanListener,
    val listenerConfigurationBle: SensorScanner.BleConfiguration
)
