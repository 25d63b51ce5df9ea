/*
 * Bundles a building with its floors, indoor POIs and geofences, and answers whether a point lies
 * in that building. containsPoint checks the point's building identifier first, then its floor
 * against the floor list, then the building's own cartesian test.
 */
package es.zaltaren.sdk.model.cartography;

import java.util.Collection;
import java.util.List;

/** A building with its floors, indoor POIs and geofences. */
public class BuildingInfo {
    public final Building building;
    public final List<Floor> floors;
    public final Collection<Poi> indoorPois;
    public final List<Geofence> geofences;

    public BuildingInfo(Building building, List<Floor> floors, Collection<Poi> indoorPois, List<Geofence> geofences) {
        this.building = building;
        this.floors = floors;
        this.indoorPois = indoorPois;
        this.geofences = geofences;
    }

    public Building getBuilding() { return building; }
    public List<Floor> getFloors() { return floors; }
    public Collection<Poi> getIndoorPois() { return indoorPois; }
    public List<Geofence> getGeofences() { return geofences; }

    /** True for an indoor point of this building, on one of its floors and inside its rectangle. */
    public boolean containsPoint(Point point) {
        // Outdoor points fail first, so the identifier comparison never sees a null from the
        // point; a null point or a null building identifier would throw here.
        if (!point.isIndoor() || !building.getIdentifier().equals(point.getBuildingIdentifier())) {
            return false;
        }
        // Every floor is visited even after a match. The point's stored cartesian coordinate is
        // not used: it is recomputed through building.toCartesian.
        boolean floorFound = false;
        for (Floor floor : floors) {
            floorFound |= floor.getIdentifier().equals(point.getFloorIdentifier());
        }
        return floorFound && building.containsCartesian(building.toCartesian(point));
    }
}
