/*
 * Holds the application settings as a Serializable value, with a validity check over its fields.
 */
package com.torrelio.dvcanura.data.initializationData.application

import com.torrelio.dvcanura.data.initializationData.application.licensing.DVLicensingEntity
import java.io.Serializable

data class DVApplicationConfigurationEntity(
    val bundleIdentifier: String,
    val displayName: String,
    val version: String,
    val deviceType: String,
    val licensing: DVLicensingEntity,
    val logo: String
) : Serializable {
  /**
   * Every string field except logo must be non-empty, and licensing must be valid; a blank logo
   * still passes.
   */
  val isValid: Boolean
    get() = bundleIdentifier.isNotEmpty() && displayName.isNotEmpty() && version.isNotEmpty() && deviceType.isNotEmpty() && licensing.isValid()
}
