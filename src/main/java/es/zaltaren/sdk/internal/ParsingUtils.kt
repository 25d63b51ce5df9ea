package es.zaltaren.sdk.internal

import org.json.JSONException
import org.json.JSONObject

/**
 * Here are small utilities to parse data into helpful structures.
 * */
class ParsingUtils {

    companion object {
        /**
         * Given a raw string with comma separated values, return them in a collection.
         * */
        @JvmStatic
        fun splitCommaSeparated(value: String): Collection<String> {
            // An empty string gives one empty element, and spaces around values are kept.
            return value.split(",")
        }

        @JvmStatic
        @Throws(JSONException::class)
        internal fun parseJsonToMap(json: String): Map<String, String> {
            // Throws JSONException unless the text is a JSON object.
            val jsonObject = JSONObject(json)
            val map = HashMap<String, String>()
            val iterator: Iterator<String> = jsonObject.keys()

            while (iterator.hasNext()) {
                val key = iterator.next();
                // Non-string values are stored as text; for example 3 becomes "3" and true becomes
                // "true".
                val value = jsonObject.optString(key);
                map[key] = value;
            }

            return map;
        }
    }

}
