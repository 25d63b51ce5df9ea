/*
 * Represents one positioning result: the point, timestamp, provider, accuracy, two bearings with
 * their qualities, a device id and string custom fields. Instances are immutable and are made
 * through Builder, which can also start from an existing Location to change a few values.
 * Parcelable support lets a Location cross Android component boundaries: writeToParcel writes the
 * fields in a fixed order, handing the point to Point.writeTo, and CREATOR reads them back in the
 * same order. Many getters delegate to the point, so a Location needs a non-null position.
 */
package es.zaltaren.sdk.model.location;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A position reported by positioning: where (point), when, how precise, and the heading.
 */
public class Location implements Parcelable {

    /**
     * Parcels carry these by ordinal, so reordering the constants changes how parcels written
     * earlier decode; new constants belong at the end.
     */
    public enum Quality {HIGH, LOW}

    private final long time;
    private final String provider;
    private final Point position;
    private final float accuracy;
    private final Angle bearing;
    private final Angle cartesianBearing;
    private final Quality quality;
    private final Quality bearingQuality;
    private final String deviceId;
    private final Map<String, String> customFields;

    private Location(Builder b) {
        time = b.time;
        provider = b.provider;
        position = b.position;
        accuracy = b.accuracy;
        bearing = b.bearing;
        cartesianBearing = b.cartesianBearing;
        quality = b.quality;
        bearingQuality = b.bearingQuality;
        deviceId = b.deviceId;
        // The map is taken by reference from the builder, which already holds its own copy of any
        // map the caller supplied.
        customFields = b.customFields;
    }

    public long getTime() { return time; }
    public String getProvider() { return provider; }
    public Point getPosition() { return position; }
    public float getAccuracy() { return accuracy; }
    public Angle getBearing() { return bearing; }
    public Angle getCartesianBearing() { return cartesianBearing; }
    public Quality getQuality() { return quality; }
    public Quality getBearingQuality() { return bearingQuality; }
    public String getDeviceId() { return deviceId; }
    public Map<String, String> getCustomFields() { return customFields; }
    /**
     * These delegate to position and throw if it is null; an outdoor point yields null building
     * and floor identifiers.
     */
    public String getBuildingIdentifier() { return position.getBuildingIdentifier(); }
    public String getFloorIdentifier() { return position.getFloorIdentifier(); }
    public Coordinate getCoordinate() { return position.getCoordinate(); }
    public CartesianCoordinate getCartesianCoordinate() { return position.getCartesianCoordinate(); }
    public boolean isIndoor() { return position.isIndoor(); }
    public boolean isOutdoor() { return position.isOutdoor(); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Location)) return false;
        Location l = (Location) o;
        // Equality covers time, accuracy, provider, building, floor, coordinate and device id.
        // Bearings, qualities, the cartesian coordinate and custom fields are ignored. hashCode
        // uses a subset of these fields, so it stays consistent with equals.
        return time == l.time && Float.compare(accuracy, l.accuracy) == 0 && Objects.equals(provider, l.provider)
                && Objects.equals(getBuildingIdentifier(), l.getBuildingIdentifier())
                && Objects.equals(getFloorIdentifier(), l.getFloorIdentifier())
                && Objects.equals(getCoordinate(), l.getCoordinate()) && Objects.equals(deviceId, l.deviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, provider, getBuildingIdentifier(), getFloorIdentifier(), getCoordinate(), deviceId);
    }

    @Override
    public String toString() {
        return "Location{" + provider + " t=" + time + " building=" + getBuildingIdentifier() + " floor="
                + getFloorIdentifier() + " " + getCoordinate() + " " + getCartesianCoordinate() + " acc=" + accuracy
                + " bearing=" + bearing + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel layout and must match createFromParcel field for field. A null
        // bearing is written as NaN. quality and bearingQuality must not be null, since ordinal is
        // called on them.
        out.writeLong(time);
        out.writeString(provider);
        position.writeTo(out);
        out.writeFloat(accuracy);
        out.writeDouble(bearing == null ? Double.NaN : bearing.radians());
        out.writeDouble(cartesianBearing == null ? Double.NaN : cartesianBearing.radians());
        out.writeInt(quality.ordinal());
        out.writeInt(bearingQuality.ordinal());
        out.writeString(deviceId);
        // Custom fields travel as a Bundle of string entries and come back as a new HashMap.
        Bundle fields = new Bundle();
        for (Map.Entry<String, String> e : customFields.entrySet()) fields.putString(e.getKey(), e.getValue());
        out.writeBundle(fields);
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            long time = in.readLong();
            String provider = in.readString();
            Point point = Point.readFrom(in);
            float accuracy = in.readFloat();
            // Bearing presence is decided by the bearing alone. When it was null, the cartesian
            // bearing is dropped, and bearingQuality falls back to the builder's LOW even though
            // its value is still read to keep the parcel aligned.
            double bearing = in.readDouble(), cartesianBearing = in.readDouble();
            Builder b = new Builder(time, provider, point, accuracy)
                    .quality(Quality.values()[in.readInt()]);
            Quality bearingQuality = Quality.values()[in.readInt()];
            if (!Double.isNaN(bearing)) {
                b.cartesianBearing(Double.isNaN(cartesianBearing) ? null : Angle.fromRadians(cartesianBearing),
                        Angle.fromRadians(bearing), bearingQuality);
            }
            b.deviceId(in.readString());
            Bundle fields = in.readBundle(Location.class.getClassLoader());
            Map<String, String> map = new HashMap<>();
            for (String key : fields.keySet()) map.put(key, fields.getString(key));
            return b.customFields(map).build();
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    public static class Builder {
        private long time;
        private String provider;
        private Point position;
        private float accuracy;
        private Angle bearing;
        private Angle cartesianBearing;
        /**
         * quality and bearingQuality start as LOW and customFields as an empty map, so a Location
         * built without setting them still parcels without hitting a null.
         */
        private Quality quality = Quality.LOW;
        private Quality bearingQuality = Quality.LOW;
        private String deviceId;
        private Map<String, String> customFields = new HashMap<>();

        public Builder(long time, String provider, Point position, float accuracy) {
            this.time = time;
            this.provider = provider;
            this.position = position;
            this.accuracy = accuracy;
        }

        /**
         * Copies every field of l. The custom fields map is copied, so changes through this
         * builder leave l untouched, while the point and angles are shared.
         */
        public Builder(Location l) {
            this(l.time, l.provider, l.position, l.accuracy);
            bearing = l.bearing;
            cartesianBearing = l.cartesianBearing;
            quality = l.quality;
            bearingQuality = l.bearingQuality;
            deviceId = l.deviceId;
            customFields = new HashMap<>(l.customFields);
        }

        public Builder timestamp(long time) { this.time = time; return this; }
        public Builder quality(Quality quality) { this.quality = quality; return this; }
        public Builder deviceId(String deviceId) { this.deviceId = deviceId; return this; }
        /**
         * Copies the map; passing null throws from the HashMap constructor.
         */
        public Builder customFields(Map<String, String> customFields) { this.customFields = new HashMap<>(customFields); return this; }

        public Builder cartesianBearing(Angle cartesianBearing, Angle bearing, Quality bearingQuality) {
            this.cartesianBearing = cartesianBearing;
            this.bearing = bearing;
            this.bearingQuality = bearingQuality;
            return this;
        }

        /**
         * Shorthand that marks both bearings as HIGH quality.
         */
        public Builder cartesianBearing(Angle cartesianBearing, Angle bearing) {
            return cartesianBearing(cartesianBearing, bearing, Quality.HIGH);
        }

        public Location build() {
            return new Location(this);
        }
    }
}
