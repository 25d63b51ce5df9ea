/*
 * Reads positioning settings from a building's customFields map, with each function looking up one
 * key. A missing key gives an empty list or false.
 */
package es.zaltaren.sdk.internal.util

import es.zaltaren.sdk.model.cartography.Building
import org.json.JSONArray

/**
 * Positioning settings a building carries in its dashboard custom fields: "beacon_filters" (a
 * JSON array or a comma-separated list of beacon UUIDs), "wifi_virtual_mac_support" and
 * "positioning_mode" ("power_proximity" positions by the beacons set on the POIs).
 */
object BuildingCustomFieldsUtils {

    @JvmStatic
    fun getBeaconFiltersFromCustomFields(building: Building): List<String> {
        val value = building.customFields["beacon_filters"]?.trim().orEmpty()
        if (value.isEmpty()) return emptyList()
        // A leading bracket selects JSON parsing, and malformed JSON throws JSONException to the
        // caller. Otherwise " a, ,b " splits into [a, b] with blank entries dropped.
        if (value.startsWith("[")) {
            val array = JSONArray(value)
            return (0 until array.length()).map { array.getString(it).trim() }.filter { it.isNotEmpty() }
        }
        return value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    @JvmStatic
    fun isWifiVirtualMacSupportEnabled(building: Building): Boolean =
        building.customFields["wifi_virtual_mac_support"].toBoolean()

    @JvmStatic
    fun isPowerProximity(building: Building): Boolean =
        building.customFields["positioning_mode"].equals("power_proximity", ignoreCase = true)
}
