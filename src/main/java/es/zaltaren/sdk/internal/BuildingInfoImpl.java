/*
 * The concrete building info that the parser builds. Its mutable poiCategories field lets
 * BuildingInfoCollector attach categories, which were fetched separately, after the object is
 * constructed.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** What the building-info parser creates; BuildingInfoCollector adds the POI categories. */
public class BuildingInfoImpl extends BuildingInfo {
    /**
     * Starts as an empty list, so readers never get null when no categories were attached.
     */
    public Collection<PoiCategory> poiCategories = Collections.emptyList();

    public BuildingInfoImpl(Building building, List<Floor> floors, Collection<Poi> indoorPois, List<Geofence> geofences) {
        super(building, floors, indoorPois, geofences);
    }
}
