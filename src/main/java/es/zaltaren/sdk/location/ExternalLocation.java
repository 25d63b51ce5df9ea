/*
 * Immutable value for one location from outside the SDK: position, floor identifier, accuracy and
 * an optional bearing.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * A location from another positioning system, used instead of the SDK's own when the
 * configuration enables external locations.
 */
public class ExternalLocation {
    private final Coordinate latLng;
    private final String floorId;
    private final float accuracy;
    private final Angle bearing;

    public ExternalLocation(Coordinate latLng, String floorId, float accuracy, Angle bearing) {
        this.latLng = latLng;
        this.floorId = floorId;
        this.accuracy = accuracy;
        this.bearing = bearing;
    }

    public Coordinate getLatLng() { return latLng; }
    public String getFloorId() { return floorId; }
    public float getAccuracy() { return accuracy; }
    public Angle getBearing() { return bearing; }
    /**
     * Bearing is the only field tested for absence. A null bearing means none was supplied, so
     * check this before using getBearing.
     */
    public boolean hasBearing() { return bearing != null; }
}
