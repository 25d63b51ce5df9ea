/*
 * Turns dashboard responses into SDK values. Stream readers decode raw bodies into text, bytes or
 * bitmaps. JsonObjectParser implementations then map a whole JSON object to models, and list
 * responses go through ListParser, which reads the "data" array one item at a time. Json holds the
 * shared field readers: coordinates, points, custom fields, and nullable strings. Required fields
 * use get* and throw JSONException when absent, while optional ones use opt* with defaults. A
 * thrown exception means the whole response fails, not just one item.
 */
package es.zaltaren.sdk.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import es.zaltaren.sdk.model.URL
import es.zaltaren.sdk.model.calibration.CalibrationScans
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.model.cartography.Poi
import es.zaltaren.sdk.model.cartography.PoiCategory
import es.zaltaren.sdk.model.cartography.Point
import es.zaltaren.sdk.model.location.CartesianCoordinate
import es.zaltaren.sdk.model.location.Coordinate
import es.zaltaren.sdk.model.organization.OrganizationTheme
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream

/** Reads a response body into a value. */
fun interface StreamReaderStrategy<T> {
    @Throws(Exception::class)
    fun read(input: InputStream): T
}

/** Reads the body as UTF-8 text. */
class RequestConfig : StreamReaderStrategy<String> {
    /**
     * use closes the stream even if reading throws; the whole body is read into memory.
     */
    override fun read(input: InputStream): String = input.use { it.readBytes().toString(Charsets.UTF_8) }
}

class ByteArrayParser : StreamReaderStrategy<ByteArray> {
    /**
     * The whole body is buffered, then the stream is closed.
     */
    override fun read(input: InputStream): ByteArray = input.use { it.readBytes() }
}

/** Decodes an image; bytes that are no image give an error. */
class BitmapParser : StreamReaderStrategy<Bitmap> {
    /**
     * BitmapFactory.decodeStream returns null for undecodable bytes, which is turned into a
     * JSONException so it fails like a parse error.
     */
    override fun read(input: InputStream): Bitmap =
        input.use { BitmapFactory.decodeStream(it) } ?: throw JSONException("Not an image")
}

/** Parses a whole JSON response; a top-level array arrives as {"data": array}. */
interface JsonObjectParser {
    /**
     * Implementations receive a possibly null object and may return null.
     */
    @Throws(JSONException::class)
    fun parse(jsonObject: JSONObject?): Any?
}

/** Parses {"data":[...]} with one parser per item. */
class ListParser<T>(private val itemParser: ItemParser<T>) : JsonObjectParser {
    /**
     * Called once for each array element; a throw aborts the whole list.
     */
    fun interface ItemParser<T> {
        @Throws(JSONException::class)
        fun parseItem(json: JSONObject): T
    }

    /**
     * A null object or a missing "data" key gives an empty list; an element that isn't an object
     * makes getJSONObject throw.
     */
    override fun parse(jsonObject: JSONObject?): List<T> = parseFromJSONArray(jsonObject?.optJSONArray("data"))

    /** A missing array gives an empty list. */
    fun parseFromJSONArray(array: JSONArray?): List<T> =
        if (array == null) emptyList() else (0 until array.length()).map { itemParser.parseItem(array.getJSONObject(it)) }
}

internal object Json {
    /**
     * The custom_fields object is re-serialized and handed to ParsingUtils; a missing object gives
     * an empty map.
     */
    fun customFields(json: JSONObject): Map<String, String> =
        json.optJSONObject("custom_fields")?.let { ParsingUtils.parseJsonToMap(it.toString()) } ?: emptyMap()

    /**
     * Both lat and lng are required.
     */
    fun coordinate(json: JSONObject) = Coordinate(json.getDouble("lat"), json.getDouble("lng"))

    /**
     * The point's own building_id wins, and the given id is only the fallback; floor_id, lat, lng,
     * x and y are required.
     */
    fun point(json: JSONObject, buildingId: String?) = Point(
        json.optString("building_id", buildingId), json.getString("floor_id"), coordinate(json),
        CartesianCoordinate(json.getDouble("x"), json.getDouble("y"))
    )

    /**
     * Both an explicit JSON null and a missing key give null, instead of org.json's "null" text or
     * empty string.
     */
    fun optString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.optString(key, null)
}

class BuildingJson {
    class BuildingParser : ListParser.ItemParser<Building> {
        override fun parseItem(json: JSONObject): Building {
            // The building id is required and is also stamped on every floor and on the model.
            val id = json.getString("id")
            // A missing floors array gives a building with no floors.
            val floorsJson = json.optJSONArray("floors") ?: JSONArray()
            val floors = (0 until floorsJson.length()).map {
                val f = floorsJson.getJSONObject(it)
                // Floor id and level are required; altitude defaults to 0.0 and scale to 1.0 when
                // absent.
                Floor(id, f.getString("id"), f.optString("name"), f.getInt("level"), f.optDouble("altitude", 0.0),
                    f.optDouble("scale", 1.0), URL(f.optString("map_url")))
            }
            val name = json.optString("name")
            // model_url may be null; model_version is 0 when absent.
            val model = BuildingModel(id, name, Json.optString(json, "model_url"), json.optLong("model_version"))
            // center, width and height are required; rotation defaults to 0.0.
            return Building(id, name, Json.coordinate(json.getJSONObject("center")), json.getDouble("width"),
                json.getDouble("height"), json.optDouble("rotation", 0.0), Json.customFields(json), floors, model)
        }
    }
}

class PoiParser : ListParser.ItemParser<Poi> {
    /**
     * Passing null as the fallback means a POI without building_id gets a null building id.
     */
    override fun parseItem(json: JSONObject) = Poi(
        json.getString("id"), json.optString("name"), json.optString("category_id"),
        Json.point(json, null), Json.customFields(json)
    )
}

class PoiCategoryParser : JsonObjectParser {
    /**
     * A new ListParser is built on every call; icon base64 fields stay null when absent or null.
     */
    override fun parse(jsonObject: JSONObject?): List<PoiCategory> = ListParser { json ->
        PoiCategory(
            json.getString("id"), json.optString("code"), json.optString("name"),
            URL(json.optString("icon_selected")), URL(json.optString("icon_unselected")),
            Json.optString(json, "icon_selected_base64"), Json.optString(json, "icon_unselected_base64")
        )
    }.parse(jsonObject)
}

/** A geofence; its ring is closed, as JTS needs. */
class InternalGeofence(
    identifier: String, name: String, buildingIdentifier: String, floorIdentifier: String,
    coordinates: List<Coordinate>, customFields: Map<String, String>
) : Geofence(identifier, name, buildingIdentifier, floorIdentifier, coordinates, customFields)

class InternalGeofenceParser : ListParser.ItemParser<InternalGeofence> {
    override fun parseItem(json: JSONObject): InternalGeofence {
        val polygon = json.optJSONArray("polygon") ?: JSONArray()
        // A missing polygon gives an empty vertex list, which is left open.
        val vertices = (0 until polygon.length()).map { Json.coordinate(polygon.getJSONObject(it)) }.toMutableList()
        // Closing the ring relies on Coordinate equality: [A, B, C] becomes [A, B, C, A], [A, B,
        // A] is left as it is, and a single vertex is already closed.
        if (vertices.isNotEmpty() && vertices.first() != vertices.last()) vertices.add(vertices.first())
        return InternalGeofence(
            json.getString("id"), json.optString("name"), json.optString("building_id"), json.optString("floor_id"),
            vertices, Json.customFields(json)
        )
    }
}

class GeofenceParser : JsonObjectParser {
    /**
     * The list goes through InternalGeofenceParser, so every ring is closed.
     */
    override fun parse(jsonObject: JSONObject?): List<InternalGeofence> = ListParser(InternalGeofenceParser()).parse(jsonObject)
}

/** {"building": {...}, "indoor_pois": [...], "geofences": [...]} */
class BuildingInfoJson {
    class BuildingInfoParser : JsonObjectParser {
        override fun parse(jsonObject: JSONObject?): BuildingInfoImpl {
            // Unlike the list parsers, a null object throws here instead of giving an empty
            // result.
            val json = jsonObject ?: throw JSONException("Empty building info")
            // The building is required; POIs and geofences are optional and default to empty.
            val building = BuildingJson.BuildingParser().parseItem(json.getJSONObject("building"))
            val pois = ListParser(PoiParser()).parseFromJSONArray(json.optJSONArray("indoor_pois"))
            val geofences = ListParser(InternalGeofenceParser()).parseFromJSONArray(json.optJSONArray("geofences"))
            // The floors are taken from the parsed building, not read a second time.
            return BuildingInfoImpl(building, building.floors, pois, geofences)
        }
    }
}

/** The model part of the building info; null when the building has no model. */
object BuildingModelParser : JsonObjectParser {
    /**
     * Returns null when the object, its building, or the model url is missing; the whole building
     * is parsed just to read its details.
     */
    override fun parse(jsonObject: JSONObject?): BuildingModel? =
        jsonObject?.optJSONObject("building")?.let { BuildingJson.BuildingParser().parseItem(it).details }?.takeIf { it.modelUrl != null }
}

/** The path graph is kept as its JSON text; RouteGraphBuilder reads it. */
class PathGraphParser : JsonObjectParser {
    /**
     * The whole object is kept as text; a null object gives TextValue.EMPTY.
     */
    override fun parse(jsonObject: JSONObject?): TextValue = jsonObject?.let { TextValue(it.toString()) } ?: TextValue.EMPTY
}

class RailWidthParser : JsonObjectParser {
    /**
     * A null object or a missing rail_width throws; the double is narrowed to float.
     */
    override fun parse(jsonObject: JSONObject?): Float = (jsonObject ?: throw JSONException("Empty")).getDouble("rail_width").toFloat()
}

/** Which building each access point belongs to. */
class AccessPointMapping(val bssid: String, val buildingIdentifier: String)

object ScansMappingParser : JsonObjectParser {
    /**
     * bssid and building_id are required in each item.
     */
    override fun parse(jsonObject: JSONObject?): List<AccessPointMapping> =
        ListParser { AccessPointMapping(it.getString("bssid"), it.getString("building_id")) }.parse(jsonObject)
}

class CalibrationScansParser : JsonObjectParser {
    override fun parse(jsonObject: JSONObject?): List<CalibrationScans> = ListParser { json ->
        val points = json.optJSONArray("points") ?: JSONArray()
        CalibrationScans(json.getString("id"), json.optString("floor_id"), (0 until points.length()).map {
            val p = points.getJSONObject(it)
            CartesianCoordinate(p.getDouble("x"), p.getDouble("y"))
        })
    }.parse(jsonObject)
}

class OrganizationThemeParser : JsonObjectParser {
    override fun parse(jsonObject: JSONObject?): OrganizationTheme {
        // Only a null object throws; every field is optional, and logo_url goes through URL like
        // the other links.
        val json = jsonObject ?: throw JSONException("Empty theme")
        return OrganizationTheme(json.optString("organization_id"), json.optString("name"),
            json.optString("primary_color"), URL(json.optString("logo_url")))
    }
}
