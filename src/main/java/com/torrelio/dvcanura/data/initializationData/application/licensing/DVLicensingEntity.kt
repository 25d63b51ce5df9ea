/*
 * Holds a license key and study ID; isValid requires both strings to be non-empty.
 */
package com.torrelio.dvcanura.data.initializationData.application.licensing

import java.io.Serializable

data class DVLicensingEntity(
        val licenseKey: String,
        val studyID: String
): Serializable {
    fun isValid(): Boolean {
        return licenseKey.isNotEmpty() && studyID.isNotEmpty()
    }
}
