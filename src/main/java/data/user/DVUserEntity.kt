package data.user

import com.torrelio.dvcanura.data.user.gender.DVUserGenderEntity

import data.user.diabetes.DVUserDiabetesEntity

import java.io.Serializable

/**
 * In this class, the user is defined with its
 *
 * @property height: "Height in cm".
 * @property weight: "Weight in kg".
 * @property age: "Age in Years".
 * @property gender: "DVUserGenderEntity instance gender".
 * @property smoking: "Smoking yes/no".
 * @property antihypertensive: "Anti-hypertensive yes/no".
 * @property bloodpressuremedication: "Blood pressure medication yes/no".
 * @property diabetes: "Diabetes DVUserDiabetesEntity status".
 */
data class DVUserEntity(
    val height: String,
    val weight: Int,
    val age: Int,
    val gender: DVUserGenderEntity,
    var smoking: Boolean = false,
    var antihypertensive: Boolean = false,
    var bloodpressuremedication: Boolean = false,
    var diabetes: DVUserDiabetesEntity = DVUserDiabetesEntity.none
) : Serializable {

    fun isSmoking(): Boolean {
        return smoking
    }

    fun isAntihypertensive(): Boolean {
        return antihypertensive
    }

    fun isBloodpressuremedication(): Boolean {
        return bloodpressuremedication
    }

    /**
     * In this method, user is able to get information about the diabetes.
     */
    fun isDiabetes(): DVUserDiabetesEntity {
        return diabetes ?: DVUserDiabetesEntity.none
    }

    /**
     * Body mass index from the height in cm and the weight in kg.
     */
    fun bmi(): Double {
        // Height is a String, so a non-numeric value throws NumberFormatException here. Example:
        // "180" and 81 give 1.8 m and 81 / 3.24 = 25.0. A height of "0" gives Infinity rather than
        // an exception.
        val heightInMeters = height.toDouble() / 100.0
        return weight.toDouble() / (heightInMeters * heightInMeters)
    }

    /**
     * Validates the ranges of height, weight and the resulting BMI.
     */
    fun validateHeightAndWeight(): Boolean {
        // Weight must be 50 to 300 inclusive and height strictly between 50 and 300. The BMI is
        // truncated first, so 66.9 passes and 8.99 fails. Height is parsed only if weight passes.
        return weight in (50 until 301)
                && height.toFloat() > 50.0f && height.toFloat() < 300.0f
                && bmi().toLong() in 9..66

    }

    fun validateAge(): Boolean {
        // Ages from 13 to 120 inclusive are accepted.
        return age in (13 until 121)
    }

    fun isValid(): Boolean {
        return validateHeightAndWeight()
                && validateAge()
    }
}
