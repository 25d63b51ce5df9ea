/*
 * Plain holder of one scan walk, readable through public final fields or getters. The points list
 * is kept as passed, not copied, so changes to the caller's list show here.
 */
package es.zaltaren.sdk.model.calibration;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.List;

/** One stored scan walk of a floor: the points where it was recorded. */
public class CalibrationScans {
    public final String identifier;
    public final String floorIdentifier;
    public final List<CartesianCoordinate> points;

    public CalibrationScans(String identifier, String floorIdentifier, List<CartesianCoordinate> points) {
        this.identifier = identifier;
        this.floorIdentifier = floorIdentifier;
        this.points = points;
    }

    public String getIdentifier() { return identifier; }
    public String getFloorIdentifier() { return floorIdentifier; }
    public List<CartesianCoordinate> getPoints() { return points; }
}
