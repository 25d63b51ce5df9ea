/*
 * Lists measurement failures, each mapped by errorCode() to a fixed string code; being
 * Serializable lets a value travel in an intent extra and be cast back on the other side.
 */
package com.torrelio.dvcanura.data.error

import java.io.Serializable

enum class DVMeasurementError : Serializable {
    initialization,
    sdkConfiguration,
    cameraPermission,
    createMeasurement,
    invalidMeasurementData,
    userCancelled;

    /*
    * Transforms enum value to error code.*/
    fun errorCode(): String {
        // The when has no else branch, so a new constant fails to compile until it gets its own
        // code.
        return when (this) {
            initialization -> "ERROR_INITIALIZATION"
            sdkConfiguration -> "ERROR_SDK_CONFIGURATION"
            cameraPermission -> "ERROR_CAMERA_PERMISSION"
            createMeasurement -> "ERROR_CREATE_MEASUREMENT"
            invalidMeasurementData -> "ERROR_INVALID_MEASUREMENT_DATA"
            userCancelled -> "ERROR_USER_CANCELLED"
        }
    }
}
