/*
 * Filters trainer geofences and buildings by their GPS flags. isPassableAndUsingGps accepts
 * metadata JSON only when both passable and use_gps read as true, ignoring case and surrounding
 * spaces. trainers holds the geofences that callers accept. The companion keeps buildings that
 * lack a use_gps custom field or whose field is true, and joins building ids with commas.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Building

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class TrainerFilter {

    val trainers = mutableListOf<InternalGeofence>()
    /**
     * Returns whether the [trainerMetadata] denotes a trainer that is passable and uses GPS.
     */
    fun isPassableAndUsingGps(trainerMetadata: String): Boolean {
        // Text that is not a JSON object, or one missing either key, makes the constructor or
        // getString throw and ends in false.
        try {
            JSONObject(trainerMetadata).let { json ->
                val passable = json.getString("passable").trim().lowercase(Locale.ENGLISH)
                val useGps = json.getString("use_gps").trim().lowercase(Locale.ENGLISH)
                if (passable == "true" && useGps == "true") {
                    return true
                }
            }
        } catch (ignored: JSONException) {
        }
        return false
    }

    companion object {

        @JvmStatic
        fun identifiersNotDisabledByGps(buildings: List<Building>): List<String> {
            return buildings.mapNotNull { building ->
                when {
                    building.customFields.containsKey("use_gps") -> {
                        // A value of " TRUE " keeps the building; "false" or a null value drops
                        // it.
                        if (building.customFields["use_gps"]?.lowercase(Locale.ENGLISH)?.trim()?.let { it == "true" } == true) {
                            building.identifier
                        } else null
                    }

                    else -> {
                        building.identifier
                    }
                }
            }
        }

        @JvmStatic
        fun joinBuildingIds(buildingIds: List<String>): String {
            // For [a, b, c] the result is "a,b,c"; a single id gets no comma, and commas inside
            // ids are not escaped.
            var buildingParam = ""
            buildingIds.forEachIndexed { i, id ->
                buildingParam += when {
                    i < buildingIds.lastIndex -> "$id,"
                    else -> id
                }
            }
            return buildingParam
        }
    }
}
