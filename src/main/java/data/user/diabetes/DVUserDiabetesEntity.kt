/*
 * Lists the three diabetes states. Because the enum is Serializable, a value can go into a Bundle
 * or Intent extra as it is.
 */
package data.user.diabetes

import java.io.Serializable

/**
 * Diabetes status of the user, as the measurement questionnaire passes it on.
 */
enum class DVUserDiabetesEntity : Serializable {
    none,
    type1,
    type2,
}
