package es.zaltaren.sdk.model.cartography;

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
        return buildingIdentifier != null && !buildingIdentifier.isEmpty() && floorIdentifier != null && !floorIdentifier.isEmpty();
    }

    public boolean isOutdoor() {
        return !isIndoor();
    }

    @Override
    public String toString() {
        return "Point{building=" + buildingIdentifier + ", floor=" + floorIdentifier + ", " + coordinate + ", " + cartesianCoordinate + "}";
    }
}
