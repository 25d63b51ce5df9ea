/*
 * Serializable enum with two constants, male and female, in lowercase.
 */
package com.torrelio.dvcanura.data.user.gender

import java.io.Serializable

enum class DVUserGenderEntity: Serializable {
    male,
    female,
}
