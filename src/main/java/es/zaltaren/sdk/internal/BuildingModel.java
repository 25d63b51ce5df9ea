/*
 * Parcelable record of a building's positioning model: identifier, name, download URL and version.
 * writeToParcel and CREATOR write and read the four fields in the same order. That shared order is
 * what lets a BuildingModel travel in an Intent or Bundle and come back equal field by field.
 */
package es.zaltaren.sdk.internal;

import android.os.Parcel;
import android.os.Parcelable;

/** Where a building's positioning model is downloaded from, and its version. */
public class BuildingModel implements Parcelable {
    public final String identifier;
    public final String name;
    public final String modelUrl;
    public final long version;

    public BuildingModel(String identifier, String name, String modelUrl, long version) {
        this.identifier = identifier;
        this.name = name;
        this.modelUrl = modelUrl;
        this.version = version;
    }

    public String getIdentifier() { return identifier; }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (identifier, name, modelUrl, version) must match the reads in
        // createFromParcel. Swapping two of the strings would silently exchange their values.
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(modelUrl);
        dest.writeLong(version);
    }

    public static final Creator<BuildingModel> CREATOR = new Creator<BuildingModel>() {
        @Override
        public BuildingModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls return
            // identifier, name and modelUrl in the order they were written.
            return new BuildingModel(in.readString(), in.readString(), in.readString(), in.readLong());
        }

        @Override
        public BuildingModel[] newArray(int size) {
            return new BuildingModel[size];
        }
    };
}
