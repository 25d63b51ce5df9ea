/*
 * Picks the building closest to a given Android location from the buildings list it holds.
 */
package es.zaltaren.sdk.internal;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NearestBuildingFinder {
    public List<? extends Building> buildings = Collections.emptyList();

    public static final int compareDistance(Location location, Building building1, Building building2) {
        // The difference is truncated to int. With distances of 12.7 and 12.2 the result is 0, so
        // the two buildings compare as equal, while 15.0 against 12.2 gives 2.
        return (int) (NotificationFactory.distance(building1, location) - NotificationFactory.distance(building2, location));
    }

    public final Building nearest(Location location) {
        if (!this.buildings.isEmpty()) {
            // A copy is sorted so the shared list keeps its order. Because List.sort is stable,
            // buildings that compare as equal keep their original order. An empty list gives null.
            List<Building> buildingsCopy = new ArrayList<>(this.buildings);
            buildingsCopy.sort((building1, building2) -> compareDistance(location, building1, building2));
            return buildingsCopy.get(0);
        }
        return null;
    }
}
