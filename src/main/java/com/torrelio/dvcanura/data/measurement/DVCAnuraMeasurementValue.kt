/*
 * Serializable holder of nullable lists of float data and note strings.
 */
package com.torrelio.dvcanura.data.measurement

import java.io.Serializable

data class DVCAnuraMeasurementValue(val dataList: List<Float>?, val notes: List<String>?): Serializable
