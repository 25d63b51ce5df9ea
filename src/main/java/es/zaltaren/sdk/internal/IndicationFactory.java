package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;

import java.util.Map;

/**
 * Builds a route Indication from a step, with floors mapped to integer levels through
 * cartographyMap.
 */
public class IndicationFactory {
    public final Indication createIndication(double distanceAccumulated, RouteStep routeStep, Map<String, Integer> cartographyMap) {
        String fromIdentifier = routeStep.getFrom().getFloorIdentifier();
        // Both floor identifiers must be in the map; a missing key makes intValue() throw a
        // NullPointerException.
        int fromFloor = cartographyMap.get(fromIdentifier).intValue();
        String toIdentifier = routeStep.getTo().getFloorIdentifier();
        int toFloor = cartographyMap.get(toIdentifier).intValue();
        // The fourth argument is the floor change: a step from level 1 to level 3 gives 2, along
        // with a destination floor of 3.
        return new Indication(
                routeStep.getId(),
                distanceAccumulated,
                routeStep.getDistance().doubleValue(),
                (toFloor - fromFloor),
                toFloor);
    }
}
