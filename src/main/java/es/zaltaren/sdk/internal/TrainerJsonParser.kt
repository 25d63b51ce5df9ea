/*
 * Parses the data array of a JSON object into InternalGeofence objects through a ListParser; a
 * null object or missing array hands null to that parser.
 */
package es.zaltaren.sdk.internal

import org.json.JSONException
import org.json.JSONObject

internal class TrainerJsonParser : JsonObjectParser {

    private val listParser = ListParser(InternalGeofenceParser())

    @Throws(JSONException::class)
    override fun parse(jsonObject: JSONObject?): List<InternalGeofence> {
        val array = jsonObject?.optJSONArray("data")
        return listParser.parseFromJSONArray(array)
    }

}
