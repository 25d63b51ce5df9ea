/*
 * Pairs a building with a read-only list of locations.
 */
package es.zaltaren.sdk.model.realtime;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.Location;

import java.util.Collections;
import java.util.List;

/**
 * The latest locations of the other users in a building.
 */
public class RealTimeData {
    private final Building building;
    private final List<Location> locations;

    public RealTimeData(Building building, List<Location> locations) {
        this.building = building;
        // unmodifiableList is a view: callers cannot change it through getLocations, but changes
        // to the list passed in still show through, and a null list throws.
        this.locations = Collections.unmodifiableList(locations);
    }

    public Building getBuilding() { return building; }
    public List<Location> getLocations() { return locations; }
}
