package es.zaltaren.sdk.internal

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Stack

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON serialization utilities.
 */
class JsonUtils {

    companion object {

        /**
         * Converts a [JSONArray] to an array of primitive Maps.
         *
         * Nested objects are converted into nested maps.
         *
         * @param jsonArray Incoming [JSONArray]
         * @return Array of primitive Maps in the form [{ Property1: Value1, Property2: Value2, ...}]
         */
        @JvmStatic
        fun jsonArrayToMaps(jsonArray: JSONArray): List<Map<String, Any>> {
            // For example, [{"a":1,"b":{"c":2}}] gives [{a=1, b={c=2}}]. JSONArray values and
            // JSONObject.NULL are stored as they are, not converted.
            val array = ArrayList<Map<String, Any>>()
            val numItems = jsonArray.length()
            var currentKey: String
            // Main loop
            var i = 0
            // The guard is needed because the do-while body runs at least once. An empty array
            // gives an empty list.
            if (numItems > 0) {
                do {
                    // An element that is not an object throws JSONException and is skipped, so the
                    // result can be shorter than the input.
                    try {
                        val entry: JSONObject? = jsonArray.getJSONObject(i)
                        // Null entries become empty maps.
                        if (entry == null) {
                            array.add(HashMap())
                            continue
                        }
                        var jsonObject: JSONObject?
                        var currentObject: Any
                        val destinationItemMap: MutableMap<String, Any>
                        // The top-level map is a HashMap, so key order is not kept. Nested maps
                        // are LinkedHashMaps and keep the order in which keys are iterated.
                        destinationItemMap = HashMap()
                        // Convert the nested nodes iteratively.
                        // Both stacks are kept in step.
                        val sourceObjectLifo = Stack<Any>()
                        // The stacks are always pushed and popped in pairs, so each source object
                        // meets the map that receives its keys.
                        val destinationMapLifo = Stack<MutableMap<String, Any>>()
                        // Insert first entries in both stacks.
                        sourceObjectLifo.push(entry)
                        destinationMapLifo.push(destinationItemMap)
                        while (!sourceObjectLifo.isEmpty()) {
                            // Only JSONObjects are ever pushed, so the safe cast never yields
                            // null.
                            jsonObject = sourceObjectLifo.pop() as? JSONObject
                            val currentDestinationMap = destinationMapLifo.pop()
                            if (jsonObject != null) {
                                val keys: Iterator<String> = jsonObject.keys()
                                while (keys.hasNext()) {
                                    currentKey = keys.next()
                                    currentObject = jsonObject.get(currentKey)
                                    if (currentObject is JSONObject) {
                                        sourceObjectLifo.push(currentObject)
                                        // An empty map stands in for the nested object now and is
                                        // filled when that object is popped.
                                        currentObject = LinkedHashMap<String, Any>()
                                        destinationMapLifo.push(currentObject as MutableMap<String, Any>)
                                    }
                                    currentDestinationMap[currentKey] = currentObject
                                }
                            }
                        }
                        array.add(destinationItemMap)
                    } catch (e: JSONException) {
                        // Do nothing.
                    }
                } while (++i < numItems)
            }
            return array
        }

        /**
         * Converts a [JSONArray] into a List of [String].
         *
         * @param incomingArray Incoming [JSONArray]
         * @return List with the String elements converted.
         */
        @JvmStatic
        fun jsonArrayToStrings(
            incomingArray: JSONArray
        ): List<String> {
            val outgoingList = ArrayList<String>()
            val itemCount = incomingArray.length()
            var counter = 0
            if (itemCount > 0) {
                do {
                    // Every element is converted with toString. Nested arrays and objects become
                    // JSON text, and JSONObject.NULL becomes "null".
                    val item = incomingArray[counter].toString()
                    outgoingList.add(item)
                } while (++counter < itemCount)
            }
            return outgoingList
        }
    }

}
