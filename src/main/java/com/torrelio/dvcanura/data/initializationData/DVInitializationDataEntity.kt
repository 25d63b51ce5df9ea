/*
 * Bundles user and application settings into one Serializable value, which counts as valid only
 * when both parts pass their own checks.
 */
package com.torrelio.dvcanura.data.initializationData

import com.torrelio.dvcanura.data.initializationData.application.DVApplicationConfigurationEntity
import data.user.DVUserEntity
import java.io.Serializable

data class DVInitializationDataEntity(
    val user: DVUserEntity,
    val application: DVApplicationConfigurationEntity
) :
    Serializable {
    /**
     * The user is checked first, and && skips the application check when the user check fails.
     */
    val isValid: Boolean
        get() = user.isValid() && application.isValid
}
