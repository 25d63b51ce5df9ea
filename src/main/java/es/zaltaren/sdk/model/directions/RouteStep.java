/*
 * Describes one leg of a route between two points, with its length, the distance left to the goal,
 * and flags marking the first and last legs. Route.getDistance sums the distance fields of its
 * steps.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.model.cartography.Point;

/** One straight leg of a route. */
public class RouteStep {
    public final int id;
    public final Point from;
    public final Point to;
    public final double distance;
    public final double distanceToGoal;
    public final boolean first;
    public final boolean last;

    public RouteStep(int id, Point from, Point to, double distance, double distanceToGoal, boolean first, boolean last) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.distanceToGoal = distanceToGoal;
        this.first = first;
        this.last = last;
    }

    public int getId() { return id; }
    public Point getFrom() { return from; }
    public Point getTo() { return to; }
    public Double getDistance() { return distance; }
    public double getDistanceToGoal() { return distanceToGoal; }
    public boolean isFirst() { return first; }
    public boolean isLast() { return last; }

    @Override
    public String toString() {
        // Prints floor identifiers only, for example Step 2: F1 -> F2 (12.3 m); outdoor endpoints
        // print null, and a null endpoint throws.
        return String.format(java.util.Locale.ROOT, "Step %d: %s -> %s (%.1f m)", id, from.getFloorIdentifier(), to.getFloorIdentifier(), distance);
    }
}
