/*
 * Represents a position that counts as indoor only when both building and floor identifiers are
 * non-empty, carrying a geographic coordinate and an optional floor-plan coordinate. The three
 * constructors cover explicit values, indoor points whose cartesian part is derived by the
 * building, and outdoor points with null building, floor and cartesian parts. writeTo and readFrom
 * move a point through an Android Parcel in a fixed field order, with NaN marking an absent
 * coordinate.
 */
package es.zaltaren.sdk.model.cartography;

import android.os.Parcel;

import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

/** A position: indoor when it has a building and a floor, outdoor otherwise. */
public class Point {
    public final String buildingIdentifier;
    public final String floorIdentifier;
    public final Coordinate coordinate;
    public final CartesianCoordinate cartesianCoordinate;

    public Point(String buildingIdentifier, String floorIdentifier, Coordinate coordinate, CartesianCoordinate cartesianCoordinate) {
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        this.coordinate = coordinate;
        this.cartesianCoordinate = cartesianCoordinate;
    }

    /** An indoor point whose cartesian coordinate is worked out from the building's geometry. */
    public Point(Building building, String floorIdentifier, Coordinate coordinate) {
        // building.toCartesian is called while the arguments are evaluated, so a null building
        // throws before any field is set.
        this(building.getIdentifier(), floorIdentifier, coordinate, building.toCartesian(coordinate));
    }

    /** An outdoor point. */
    public Point(Coordinate coordinate) {
        this(null, null, coordinate, null);
    }

    public String getBuildingIdentifier() { return buildingIdentifier; }
    public String getFloorIdentifier() { return floorIdentifier; }
    public Coordinate getCoordinate() { return coordinate; }
    public CartesianCoordinate getCartesianCoordinate() { return cartesianCoordinate; }

    public boolean isIndoor() {
        // An empty string counts like null, so a point with building "" and any floor is outdoor.
        return buildingIdentifier != null && !buildingIdentifier.isEmpty() && floorIdentifier != null && !floorIdentifier.isEmpty();
    }

    public boolean isOutdoor() {
        return !isIndoor();
    }

    /** Writes building, floor, latitude, longitude, x and y (NaN for a missing coordinate). */
    public void writeTo(Parcel out) {
        // This order must match readFrom exactly; a Parcel has no field names, so adding or
        // reordering a value means changing both methods together.
        out.writeString(buildingIdentifier);
        out.writeString(floorIdentifier);
        out.writeDouble(coordinate == null ? Double.NaN : coordinate.getLatitude());
        out.writeDouble(coordinate == null ? Double.NaN : coordinate.getLongitude());
        out.writeDouble(cartesianCoordinate == null ? Double.NaN : cartesianCoordinate.getX());
        out.writeDouble(cartesianCoordinate == null ? Double.NaN : cartesianCoordinate.getY());
    }

    /** Reads what {@link #writeTo} wrote. */
    public static Point readFrom(Parcel in) {
        String building = in.readString();
        String floor = in.readString();
        double lat = in.readDouble(), lng = in.readDouble(), x = in.readDouble(), y = in.readDouble();
        // Only lat and x are tested for NaN: a coordinate whose latitude is NaN comes back null
        // even if its longitude was set, and x alone decides for the cartesian part.
        return new Point(building, floor, Double.isNaN(lat) ? null : new Coordinate(lat, lng),
                Double.isNaN(x) ? null : new CartesianCoordinate(x, y));
    }

    @Override
    public String toString() {
        return "Point{building=" + buildingIdentifier + ", floor=" + floorIdentifier + ", " + coordinate + ", " + cartesianCoordinate + "}";
    }
}
