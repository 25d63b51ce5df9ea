/*
 * Lets a named config, with its string values, label, building model source and mode, be written
 * to and rebuilt from an Android Parcel. createFromParcel reads the fields in exactly the order
 * writeToParcel writes them. The mode travels as its ordinal, so reordering these fields or the
 * ConfigMode constants breaks reading parcels written before the change.
 */
package es.zaltaren.sdk.internal

import android.os.Parcel
import android.os.Parcelable

internal class ParcelableConfig(
    val name: String?,
    var values: Array<String>?,
    val label: String?,
    val source: BuildingModel?,
    val mode: ConfigMode
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeStringArray(values)
        parcel.writeString(label)
        parcel.writeParcelable(source, flags)
        parcel.writeInt(mode.ordinal)
    }

    companion object CREATOR : Parcelable.Creator<ParcelableConfig> {
        override fun createFromParcel(parcel: Parcel): ParcelableConfig {
            return ParcelableConfig(
                parcel.readString(),
                parcel.createStringArray(),
                parcel.readString(),
                parcel.readParcelable(BuildingModel::class.java.classLoader),
                ConfigMode.values()[parcel.readInt()]
            )
        }

        override fun newArray(size: Int): Array<ParcelableConfig?> {
            return arrayOfNulls(size)
        }
    }
}
