/*
 * Holds a navigation target as a Point, a POI identifier or both, and flattens it into the
 * key-value map the map viewer receives.
 */
package es.zaltaren.sdk.wayfinding.model;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.HashMap;
import java.util.Map;

/** A navigation target for the map viewer: a point, or a POI by identifier. */
public class NavigationPoint {
    public final Point point;
    public final String poiIdentifier;

    public NavigationPoint(Point point, String poiIdentifier) {
        this.point = point;
        this.poiIdentifier = poiIdentifier;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // Null parts add no keys: a POI-only target yields just navigationTo, a point-only one the
        // four location keys, and a target with both yields five keys.
        if (poiIdentifier != null) {
            map.put("navigationTo", poiIdentifier);
        }
        if (point != null) {
            map.put("buildingIdentifier", point.getBuildingIdentifier());
            map.put("floorIdentifier", point.getFloorIdentifier());
            map.put("latitude", point.getCoordinate().getLatitude());
            map.put("longitude", point.getCoordinate().getLongitude());
        }
        return map;
    }
}
