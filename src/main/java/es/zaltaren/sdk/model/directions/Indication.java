/*
 * Models one instruction of a route and renders it as English text. The constructor fixes the step
 * index, distances and level data, while type and orientationChange are public mutable fields set
 * afterwards, with type starting as GO_AHEAD.
 */
package es.zaltaren.sdk.model.directions;

import java.util.Locale;

/** One instruction of a route: go ahead, turn, change floor or arrive. */
public class Indication {
    public enum Type { GO_AHEAD, TURN, CHANGE_FLOOR, ARRIVE }

    public final int stepIdxOrigin;
    public final double distanceAccumulated;
    public final double distance;
    public final int neededLevelChange;
    public final int nextLevel;
    public Type type = Type.GO_AHEAD;
    /** Turn before walking, in degrees; positive is to the left. */
    public double orientationChange;

    public Indication(int stepIdxOrigin, double distanceAccumulated, double distance, int neededLevelChange, int nextLevel) {
        this.stepIdxOrigin = stepIdxOrigin;
        this.distanceAccumulated = distanceAccumulated;
        this.distance = distance;
        this.neededLevelChange = neededLevelChange;
        this.nextLevel = nextLevel;
    }

    public Type getType() { return type; }
    public double getDistance() { return distance; }
    public int getNeededLevelChange() { return neededLevelChange; }

    public String toText() {
        // Locale.ROOT keeps the number format the same on every device. A level change of 0 reads
        // as down and an orientationChange of 0 as right. Distances round to whole metres, so 7.6
        // becomes Go ahead 8 m.
        switch (type) {
            case ARRIVE: return "You have arrived";
            case CHANGE_FLOOR: return String.format(Locale.ROOT, "Go %s to level %d", neededLevelChange > 0 ? "up" : "down", nextLevel);
            case TURN: return String.format(Locale.ROOT, "Turn %s and go ahead %.0f m", orientationChange > 0 ? "left" : "right", distance);
            default: return String.format(Locale.ROOT, "Go ahead %.0f m", distance);
        }
    }

    @Override
    public String toString() {
        return toText();
    }
}
