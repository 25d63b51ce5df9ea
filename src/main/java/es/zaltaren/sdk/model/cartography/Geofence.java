/*
 * Holds a named polygon tied to one building and floor, with its vertex list and string custom
 * fields. The constructor stores the list and map it receives without copying, so later changes
 * made by the caller show through the getters.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.Coordinate;

import java.util.List;
import java.util.Map;

/** A named polygon on one floor. */
public class Geofence {
    public final String identifier;
    public final String name;
    public final String buildingIdentifier;
    public final String floorIdentifier;
    public final List<Coordinate> coordinates;
    public final Map<String, String> customFields;

    public Geofence(String identifier, String name, String buildingIdentifier, String floorIdentifier,
                    List<Coordinate> coordinates, Map<String, String> customFields) {
        this.identifier = identifier;
        this.name = name;
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        this.coordinates = coordinates;
        this.customFields = customFields;
    }

    public String getIdentifier() { return identifier; }
    public String getName() { return name; }
    public String getBuildingIdentifier() { return buildingIdentifier; }
    public String getFloorIdentifier() { return floorIdentifier; }
    public List<Coordinate> getCoordinates() { return coordinates; }
    /**
     * Returns the very same list as getCoordinates; both names expose the one coordinates field.
     */
    public List<Coordinate> getVertices() { return coordinates; }
    public Map<String, String> getCustomFields() { return customFields; }

    @Override
    public String toString() {
        // Prints only identifier and name, for example Geofence{G1 'Hall'}.
        return "Geofence{" + identifier + " '" + name + "'}";
    }
}
