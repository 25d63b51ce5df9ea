/*
 * Adds nothing to the model BuildingInfo except a public constructor that forwards the building,
 * floors, indoor POIs and geofences. BuildingInfoImpl extends it with POI categories.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;

import java.util.Collection;
import java.util.List;

/** The name MapDataApi uses for {@link es.zaltaren.sdk.model.cartography.BuildingInfo}. */
public class BuildingInfo extends es.zaltaren.sdk.model.cartography.BuildingInfo {
    public BuildingInfo(Building building, List<Floor> floors, Collection<Poi> indoorPois, List<Geofence> geofences) {
        super(building, floors, indoorPois, geofences);
    }
}
