/*
 * Stores the SDK's positioning data in one SQLite file through a single SQLiteOpenHelper.
 * LocationDatabase creates three tables and hands out one accessor per table. Each accessor asks
 * the helper for its readable or writable database on every call rather than holding one. Location
 * records and location events are read back by mapping cursor columns by position, so the column
 * order in the CREATE TABLE statements is part of every reader's contract. The access-point table
 * is rebuilt as a whole and looked up by lowercased BSSID, and DiskRepository reads cached files
 * relative to a root folder.
 */
package es.zaltaren.sdk.internal

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** A location that was uploaded to the dashboard. */
class LocationRecord(
    @JvmField val id: Long,
    @JvmField val deviceId: String?,
    @JvmField val buildingIdentifier: String?,
    @JvmField val floorIdentifier: String?,
    @JvmField val timestamp: Long,
    @JvmField val latitude: Double,
    @JvmField val longitude: Double,
    @JvmField val accuracy: Float
) {
    companion object {
        /**
         * Builds an unsaved record with id 0. insert never writes the id, so SQLite's
         * AUTOINCREMENT assigns the real one.
         */
        fun from(event: LocationEvent) = LocationRecord(
            0, event.deviceId, event.buildingIdentifier, event.floorIdentifier, event.timestamp,
            event.latitude, event.longitude, event.accuracy
        )
    }
}

/**
 * The SDK's own SQLite database: uploaded location records, location events waiting for upload,
 * and the access points that tell buildings apart.
 */
class LocationDatabase(context: Context) : SQLiteOpenHelper(context, "zaltaren_locations.db", null, 1) {

    /**
     * SQLiteOpenHelper calls this only when the file does not exist yet. The column order here
     * fixes the cursor indexes used by RecordDao.query and EventDatabase.findBySession.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE location_records (id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT, building_id TEXT, " +
                "floor_id TEXT, timestamp INTEGER, lat REAL, lng REAL, accuracy REAL)"
        )
        db.execSQL(
            "CREATE TABLE location_events (id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT, session_id INTEGER, " +
                "device_id TEXT, timestamp INTEGER, building_id TEXT, floor_id TEXT, lat REAL, lng REAL, accuracy REAL, " +
                "x REAL, y REAL, bearing REAL, distance REAL)"
        )
        // The BSSID is the primary key, so one access point maps to at most one building.
        db.execSQL("CREATE TABLE model_aps (bssid TEXT PRIMARY KEY, building_id TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private val records = RecordDao()
    /**
     * events and modelAps share this helper, so all three tables live in the same database file.
     */
    val events = EventDatabase(this)
    val modelAps = ModelApsDao(this)

    fun locationRecordDao(): LocationRecordDao = records

    private inner class RecordDao : LocationRecordDao {
        /**
         * Returns the building's records whose timestamp is at or after the given one (inclusive),
         * oldest first.
         */
        override fun findByBuilding(buildingIdentifier: String, timeStamp: Long): List<LocationRecord> =
            query("building_id = ? AND timestamp >= ?", arrayOf(buildingIdentifier, timeStamp.toString()))

        /**
         * BETWEEN is inclusive at both ends, so a range from 100 to 200 also returns records
         * stamped exactly 100 and 200.
         */
        override fun findByBuildingRange(buildingIdentifier: String, timeStampFrom: Long, timeStampTo: Long) =
            query(
                "building_id = ? AND timestamp BETWEEN ? AND ?",
                arrayOf(buildingIdentifier, timeStampFrom.toString(), timeStampTo.toString())
            )

        override fun getAllIds(): List<Long> =
            readableDatabase.rawQuery("SELECT id FROM location_records ORDER BY id", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList()
            }

        /**
         * Each record is deleted by its id alone. A record built by LocationRecord.from with id 0,
         * and not read back from the table, matches no row.
         */
        override fun delete(locationRecords: List<LocationRecord>) {
            val db = writableDatabase
            for (record in locationRecords) {
                db.delete("location_records", "id = ?", arrayOf(record.id.toString()))
            }
        }

        override fun insert(vararg record: LocationRecord) {
            val db = writableDatabase
            for (r in record) {
                db.insert("location_records", null, ContentValues().apply {
                    put("device_id", r.deviceId)
                    put("building_id", r.buildingIdentifier)
                    put("floor_id", r.floorIdentifier)
                    put("timestamp", r.timestamp)
                    put("lat", r.latitude)
                    put("lng", r.longitude)
                    put("accuracy", r.accuracy)
                })
            }
        }

        /**
         * Passing null as the column list selects every column in table order, so index 0 is id
         * and 7 is accuracy. Rows are sorted by timestamp, and generateSequence stops at the first
         * null, which comes after the last row.
         */
        private fun query(where: String, args: Array<String>): List<LocationRecord> =
            readableDatabase.query("location_records", null, where, args, null, null, "timestamp").use { c ->
                generateSequence {
                    if (!c.moveToNext()) null else LocationRecord(
                        c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4),
                        c.getDouble(5), c.getDouble(6), c.getFloat(7)
                    )
                }.toList()
            }
    }
}

/** Location events stored until they are uploaded. */
class EventDatabase(private val helper: SQLiteOpenHelper) {

    fun insert(event: LocationEvent) {
        // Unlike insert, insertOrThrow raises an SQLException when the row cannot be written.
        helper.writableDatabase.insertOrThrow("location_events", null, ContentValues().apply {
            put("email", event.email)
            put("session_id", event.sessionId)
            put("device_id", event.deviceId)
            put("timestamp", event.timestamp)
            put("building_id", event.buildingIdentifier)
            put("floor_id", event.floorIdentifier)
            put("lat", event.latitude)
            put("lng", event.longitude)
            put("accuracy", event.accuracy)
            put("x", event.x)
            put("y", event.y)
            put("bearing", event.bearing)
            put("distance", event.distanceToBuilding)
        })
    }

    /**
     * Returns the events of one session, oldest timestamp first.
     */
    fun findBySession(sessionId: Long): List<LocationEvent> =
        helper.readableDatabase.query(
            "location_events", null, "session_id = ?", arrayOf(sessionId.toString()), null, null, "timestamp"
        ).use { c ->
            generateSequence {
                // The indexes follow the column order of location_events. x, y, bearing and
                // distance are read as nullable, so a stored NULL comes back as null rather than
                // as a number.
                if (!c.moveToNext()) null else LocationEvent(
                    c.getLong(0), c.getString(1), c.getLong(2), c.getString(3), c.getLong(4), c.getString(5),
                    c.getString(6), c.getDouble(7), c.getDouble(8), c.getFloat(9), c.doubleOrNull(10),
                    c.doubleOrNull(11), c.doubleOrNull(12), c.doubleOrNull(13)?.toFloat()
                )
            }.toList()
        }

    fun delete(ids: List<Long>) {
        val db = helper.writableDatabase
        for (id in ids) {
            db.delete("location_events", "id = ?", arrayOf(id.toString()))
        }
    }

    private fun Cursor.doubleOrNull(index: Int): Double? = if (isNull(index)) null else getDouble(index)
}

/** Access points (BSSID) of each building, to tell which building the user is in. */
class ModelApsDao(private val helper: SQLiteOpenHelper) {

    /**
     * The delete and all inserts run in one transaction, so they commit together. An exception
     * before setTransactionSuccessful rolls everything back and leaves the previous mappings in
     * place.
     */
    fun replaceAll(mappings: List<AccessPointMapping>) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("model_aps", null, null)
            for (m in mappings) {
                db.insertWithOnConflict("model_aps", null, ContentValues().apply {
                    // BSSIDs are lowercased here and in buildingOf, so lookups ignore case. Two
                    // mappings whose BSSIDs differ only in case collapse into one row, and with
                    // CONFLICT_REPLACE the later one wins.
                    put("bssid", m.bssid.lowercase())
                    put("building_id", m.buildingIdentifier)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** The building of one access point, or null when it belongs to none. */
    fun buildingOf(bssid: String): String? =
        helper.readableDatabase.rawQuery("SELECT building_id FROM model_aps WHERE bssid = ?", arrayOf(bssid.lowercase()))
            .use { if (it.moveToFirst()) it.getString(0) else null }
}

/** Files the SDK keeps on disk (building models), by path under the cache folder. */
class DiskRepository(private val root: java.io.File) {
    /**
     * Returns null when the path is missing or names a directory; otherwise it reads the whole
     * file into memory.
     */
    fun read(path: String): ByteArray? = java.io.File(root, path).takeIf { it.isFile }?.readBytes()
}
