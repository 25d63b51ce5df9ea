package es.zaltaren.sdk.internal

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A scan entry to be persisted with Room.
 */
@Entity
class RoomScanEntry(
    @PrimaryKey(autoGenerate = true)
    val entryId: Long,
    val organization: String,
    val timestamp: Long,
    val deviceIdentifier: Long,
    val latitude: Double,
    val longitude: Double,
    val positionX: Double?,
    val positionY: Double?,
    val buildingIdentifier: String,
    val floorIdentifier: String,
    val uuid: String,
    val major: String,
    val minor: String,
    val power: Int,
) {

    override fun toString(): String {
        return "RoomScanEntry(id=$entryId, " +
                "organization=$organization, " +
                "timestamp=$timestamp, " +
                "deviceIdentifier=$deviceIdentifier, " +
                "latitude=$latitude, " +
                "longitude=$longitude, " +
                "x=$positionX, " +
                "y=$positionY, " +
                "buildingIdentifier=$buildingIdentifier, " +
                "floorIdentifier=$floorIdentifier, " +
                "uuid=$uuid, " +
                "major=$major, " +
                "minor=$minor, " +
                "power=$power)"
    }

    /**
     * Two entries are equal only when every field matches, including entryId. Two records with
     * identical readings but different ids therefore compare unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoomScanEntry) return false

        if (entryId != other.entryId) return false
        if (organization != other.organization) return false
        if (timestamp != other.timestamp) return false
        if (deviceIdentifier != other.deviceIdentifier) return false
        // Double.equals is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // keeps equals consistent with Double.hashCode.
        if (!latitude.equals(other.latitude)) return false
        if (!longitude.equals(other.longitude)) return false
        // A null position equals only another null, and a non-null position compares with
        // Double.equals.
        if (!(positionX?.equals(other.positionX) ?: (other.positionX == null))) return false
        if (!(positionY?.equals(other.positionY) ?: (other.positionY == null))) return false
        if (buildingIdentifier != other.buildingIdentifier) return false
        if (floorIdentifier != other.floorIdentifier) return false
        if (uuid != other.uuid) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        if (power != other.power) return false

        return true
    }

    /**
     * Mixes the same fields as equals with the multiplier 31, so equal entries always hash the
     * same. A null position adds 0, so that step leaves 31 times the previous result.
     */
    override fun hashCode(): Int {
        var result = entryId.hashCode()
        result = 31 * result + organization.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + deviceIdentifier.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + (positionX?.hashCode() ?: 0)
        result = 31 * result + (positionY?.hashCode() ?: 0)
        result = 31 * result + buildingIdentifier.hashCode()
        result = 31 * result + floorIdentifier.hashCode()
        result = 31 * result + uuid.hashCode()
        result = 31 * result + major.hashCode()
        result = 31 * result + minor.hashCode()
        result = 31 * result + power.hashCode()
        return result
    }

    /**
     * Gives the type a companion so extension functions can be declared on
     * RoomScanEntry.Companion.
     */
    companion object
}
