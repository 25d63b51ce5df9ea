/*
 * Holds the rotation vector sensor and the currently registered listener so that the listener can
 * be unregistered later.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

internal class RotationSensorListener(private val context: Context) {
    private var listener: RotationEventListener? = null
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    fun stopListening() {
        // Clearing the reference makes a repeated call do nothing.
        listener?.let { sensorManager.unregisterListener(it) }
        listener = null
    }
}
