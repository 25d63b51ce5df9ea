/*
 * Holds the options for sharing a live location: an optional realtime update interval and a
 * duration in minutes that defaults to 3. Instances come from the Builder, from a map through
 * fromMap, or from a Parcel, and toMap and writeToParcel write the same two values back out. In
 * the map the interval is stored as its enum name under updateInterval and the duration under
 * durationMinutes. The parcel holds the interval name first, null when unset, then the duration as
 * a long, and the Parcel constructor reads them back in that same order.
 */
package es.zaltaren.sdk.location

import android.os.Parcel
import android.os.Parcelable
import es.zaltaren.sdk.model.MapperInterface

class ShareLiveLocationOptions private constructor(builder: Builder) : MapperInterface, Parcelable {

    /**
     * Copied from the builder at construction; null means no interval was set.
     */
    var realtimeInterval = builder.realtimeInterval
    var durationMinutes = builder.durationMinutes

    constructor(parcel: Parcel) : this(Builder().apply {
        // A null or blank string, as written when no interval was set, leaves the builder's
        // interval null; a name that matches no constant makes valueOf throw.
        parcel.readString()?.takeIf { it.isNotBlank() }?.let {
            setRealtimeInterval(
                LocationRequest.RealtimeUpdateInterval.valueOf(it)
            )
        }
        // Read after the string, matching the order in which writeToParcel writes.
        setDurationMinutes(parcel.readLong())
    })

    companion object CREATOR : Parcelable.Creator<ShareLiveLocationOptions> {

        override fun createFromParcel(parcel: Parcel): ShareLiveLocationOptions {
            return ShareLiveLocationOptions(parcel)
        }

        override fun newArray(size: Int): Array<ShareLiveLocationOptions?> {
            return arrayOfNulls(size)
        }


        @JvmStatic
        fun fromMap(
            map: Map<String, Any?>
        ): ShareLiveLocationOptions {
            val builder = ShareLiveLocationOptions.Builder()
            map["durationMinutes"]?.let {
                // An absent key keeps the default of 3. Any number (an Int, or the Long that toMap
                // stores) is taken as whole minutes; a value that is not a number falls back to 3.
                builder.setDurationMinutes((it as? Number)?.toLong() ?: 3L)
            }
            // A string is upper-cased before lookup, so "fast" gives FAST; a value that is not a
            // string falls back to FAST, and an unknown name makes valueOf throw.
            map["updateInterval"]?.let { realtimeInterval ->
                val updateInterval = (realtimeInterval as? String)?.uppercase()?.let {
                    LocationRequest.RealtimeUpdateInterval.valueOf(it)
                } ?: LocationRequest.RealtimeUpdateInterval.FAST
                builder.setRealtimeInterval(updateInterval)
            }
            return builder.build()
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShareLiveLocationOptions) return false
        return realtimeInterval == other.realtimeInterval &&
                durationMinutes == other.durationMinutes
    }

    override fun hashCode(): Int {
        // Uses the same two fields that equals compares, so equal options give equal hashes; a
        // null interval counts as 0.
        var result = realtimeInterval?.hashCode() ?: 0
        result = 31 * result + durationMinutes.hashCode()
        return result
    }

    override fun toMap(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        // The key is left out when no interval is set, so reading the map back through fromMap
        // keeps the interval null.
        realtimeInterval?.let { map["updateInterval"] = it.name }
        // Stored as a Long, which fromMap accepts through its Number check.
        map["durationMinutes"] = durationMinutes
        return map
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(realtimeInterval?.name)
        parcel.writeLong(durationMinutes)
    }

    class Builder {

        var realtimeInterval: LocationRequest.RealtimeUpdateInterval? = null
        /**
         * Used when neither fromMap nor a setter supplies a duration.
         */
        var durationMinutes: Long = 3L

        fun build(): ShareLiveLocationOptions {
            return ShareLiveLocationOptions(this)
        }

        fun setDurationMinutes(duration: Long) = apply {
            durationMinutes = duration
        }

        fun setRealtimeInterval(realtimeInterval: LocationRequest.RealtimeUpdateInterval) = apply {
            this.realtimeInterval = realtimeInterval
        }
    }
}
