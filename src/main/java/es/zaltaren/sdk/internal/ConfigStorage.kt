/*
 * Stores the dashboard's remote configuration per user, next to the JSON and icon caches.
 * ConfigStorageImpl keeps the caches pointed at the current user's folder through prepare, which
 * its storage calls run first. Saving takes two steps in order: saveHeader remembers the user and
 * date in memory, then saveItems writes them with the items into a JSON file named after a hash of
 * the email. find reads that file back through ItemListParser.parseItems, which also parses the
 * dashboard's configuration-list responses.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** One remote configuration entry of the dashboard; [value] is its JSON text. */
data class CacheItem(val identifier: String, val name: String, val value: String)

/** The user the remote configuration was stored for, and when (an HTTP date). */
data class CacheHeader(val email: String, val date: String?)

/** What is stored for one user. */
class CacheInfo(val remoteConfiguration: CacheHeader, val values: List<CacheItem>?)

/** The per-user storage of the SDK: caches (see [CacheManager]) and the remote configuration. */
interface ConfigStorage : CacheStore {
    /**
     * Returns null when nothing is stored for that email.
     */
    fun find(email: String): CacheInfo?
    fun saveHeader(header: CacheHeader)
    fun saveItems(vararg items: CacheItem)
}

/**
 * The one cache manager: per dashboard/user folders (from [CacheManager.initForUser]) with the
 * JSON cache, the icon cache and the remote configuration files.
 */
internal class ConfigStorageImpl(context: Context) : CacheManager(context), ConfigStorage {
    /**
     * Recreated by prepare whenever the user folder changes.
     */
    @JvmField var dataCache: DataCache? = null
    @JvmField var iconCache: FileCache? = null
    /**
     * Set only by saveHeader and kept only in memory. saveItems depends on it.
     */
    private var header: CacheHeader? = null

    /** Makes the caches of the current user ready; before any sign-in an anonymous user is used. */
    @Synchronized
    fun prepare() {
        // Before any initForUser, the empty string stands for the anonymous user.
        if (!initialized) initForUser("")
        // On the first call dataCache is null, so the comparison fails and both caches are
        // created. After that they are recreated only when cacheDir has changed.
        if (dataCache?.directory != cacheDir) {
            dataCache = DataCache(cacheDir)
            iconCache = FileStreamCache(File(cacheDir, "icons"), StreamCodec())
        }
    }

    /**
     * The email is hashed for the file name, so the same email always maps to the same file.
     */
    private fun configFile(email: String) = File(cacheDir, "remote_config/${DateFormats.sha256(email)}.json")

    @Synchronized
    override fun find(email: String): CacheInfo? {
        prepare()
        val file = configFile(email)
        if (!file.isFile) return null
        val json = JSONObject(file.readText())
        val items = ItemListParser().parseItems(json.optJSONArray("items") ?: JSONArray())
        // An empty or absent "date" becomes null. A null date is also written by saveItems as a
        // missing key, so it comes back as null too.
        return CacheInfo(CacheHeader(email, json.optString("date").ifEmpty { null }), items)
    }

    @Synchronized
    override fun saveHeader(header: CacheHeader) {
        this.header = header
    }

    /** Writes the items under the header saved last. */
    @Synchronized
    override fun saveItems(vararg items: CacheItem) {
        prepare()
        // Without an earlier saveHeader, nothing is written and no error is raised.
        val current = header ?: return
        val array = JSONArray()
        // Each value must be the text of a JSON object. Anything else makes JSONObject throw
        // before the file is touched.
        items.forEach { array.put(JSONObject().put("id", it.identifier).put("name", it.name).put("value", JSONObject(it.value))) }
        val file = configFile(current.email)
        FileUtils.makeDirs(file.parentFile!!)
        // The whole file is replaced, so items from an earlier save are not merged in.
        file.writeText(JSONObject().put("date", current.date).put("items", array).toString())
    }
}

/** Reads the dashboard's configuration list: {"data":[{"id":..,"name":..,"value":{..}}]}. */
class ItemListParser : StreamReaderStrategy<List<CacheItem>> {
    override fun read(input: java.io.InputStream): List<CacheItem> {
        val text = input.bufferedReader().readText()
        val trimmed = text.trim()
        // Accepts either a bare array or an object holding a "data" array. An object without
        // "data" yields an empty list.
        val array = if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed).optJSONArray("data") ?: JSONArray()
        return parseItems(array)
    }

    fun parseItems(array: JSONArray): List<CacheItem> = (0 until array.length()).map {
        val item = array.getJSONObject(it)
        // A missing id or name becomes an empty string, and a missing or non-object value becomes
        // "{}". An array element that is not an object makes getJSONObject throw.
        CacheItem(item.optString("id"), item.optString("name"), item.optJSONObject("value")?.toString() ?: "{}")
    }
}
