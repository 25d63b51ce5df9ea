/*
 * A PoiFilter that keeps only the POIs belonging to buildingId.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Poi;

/** Keeps the POIs of one building. */
public class BuildingPoisFilter extends PoiFilter {
    public final String buildingId;

    public BuildingPoisFilter(String key, String buildingId) {
        super(key);
        this.buildingId = buildingId;
    }

    @Override
    protected boolean keep(Poi poi) {
        // buildingId is the receiver of equals, so a POI with a null building identifier is
        // dropped instead of causing an exception.
        return buildingId.equals(poi.getBuildingIdentifier());
    }
}
