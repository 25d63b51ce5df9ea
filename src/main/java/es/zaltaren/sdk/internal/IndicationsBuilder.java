/*
 * Compresses a route's steps into turn-by-turn indications in one left-to-right pass. Each run of
 * steps is merged into one RouteStep and handed to IndicationFactory, together with the distance
 * covered before it. The previous walking group's heading is carried across iterations to compute
 * each orientation change, starting from the initial bearing when one is given. Floor changes do
 * not update it.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns route steps into indications: consecutive steps on one floor whose heading changes by
 * less than TURN_THRESHOLD degrees form one "go ahead"; a bigger change starts a turn, a floor
 * change its own indication, and the route ends with "arrive".
 */
public class IndicationsBuilder {
    static final double TURN_THRESHOLD = 30;
    public final IndicationFactory factory = new IndicationFactory();

    public List<Indication> build(List<RouteStep> steps, Map<String, Integer> floorLevels, Angle initialBearing) {
        List<Indication> indications = new ArrayList<>();
        // With no initial bearing, the first walking group gets an orientation change of 0 and so
        // is GO_AHEAD.
        Double heading = initialBearing == null ? null : initialBearing.degrees();
        double accumulated = 0;
        int i = 0;
        while (i < steps.size()) {
            RouteStep first = steps.get(i);
            boolean floorChange = isFloorChange(first);
            // Later steps are compared with the group's first heading, not with the previous step.
            // Example: headings 0, 20 and 40 put 20 in the group (difference 20 < 30), but 40
            // starts a new group.
            double groupHeading = headingOf(first);
            double distance = first.getDistance();
            int j = i + 1;
            // A floor-change step never absorbs others, and never joins a walking group, so it is
            // always its own indication.
            while (!floorChange && j < steps.size() && !isFloorChange(steps.get(j))
                    && Math.abs(difference(headingOf(steps.get(j)), groupHeading)) < TURN_THRESHOLD) {
                distance += steps.get(j).getDistance();
                j++;
            }
            // j is at least i+1, so the merged step runs from the first step's start to the end of
            // the group's last step.
            RouteStep last = steps.get(j - 1);
            RouteStep group = new RouteStep(first.getId(), first.getFrom(), last.getTo(), distance, first.getDistanceToGoal(), first.isFirst(), last.isLast());
            Indication indication = factory.createIndication(accumulated, group, floorLevels);
            if (floorChange) {
                indication.type = Indication.Type.CHANGE_FLOOR;
            } else {
                // Example: previous heading 170 and group heading -170 give -340 % 360 = -340,
                // plus 360 = 20. That is GO_AHEAD, not a 340-degree turn.
                indication.orientationChange = heading == null ? 0 : difference(groupHeading, heading);
                indication.type = Math.abs(indication.orientationChange) >= TURN_THRESHOLD ? Indication.Type.TURN : Indication.Type.GO_AHEAD;
                heading = groupHeading;
            }
            indications.add(indication);
            accumulated += distance;
            i = j;
        }
        if (!steps.isEmpty()) {
            RouteStep last = steps.get(steps.size() - 1);
            // The arrival step starts and ends at the route's last point with zero distance, and
            // is placed at the full accumulated distance.
            RouteStep end = new RouteStep(last.getId(), last.getTo(), last.getTo(), 0, 0, false, true);
            Indication arrive = factory.createIndication(accumulated, end, floorLevels);
            arrive.type = Indication.Type.ARRIVE;
            indications.add(arrive);
        }
        return indications;
    }

    private static boolean isFloorChange(RouteStep step) {
        return !step.getFrom().getFloorIdentifier().equals(step.getTo().getFloorIdentifier());
    }

    private static double headingOf(RouteStep step) {
        CartesianCoordinate a = step.getFrom().getCartesianCoordinate();
        CartesianCoordinate b = step.getTo().getCartesianCoordinate();
        return a == null || b == null ? 0 : Math.toDegrees(Math.atan2(b.getY() - a.getY(), b.getX() - a.getX()));
    }

    /** a - b in degrees, in (-180, 180]. */
    private static double difference(double a, double b) {
        double d = (a - b) % 360;
        if (d > 180) d -= 360;
        if (d <= -180) d += 360;
        return d;
    }
}
