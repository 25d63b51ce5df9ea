/*
 * Immutable description of a route request, filled in through the nested Builder. It holds a start
 * point with the user's bearing, a destination given as a point or as a POI identifier, and an
 * accessibility mode. The request has no setters. A caller derives a changed request from an
 * existing one through the Builder's copy constructor.
 */
package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;

/** From an indoor point (with the user's bearing) to another one, or to a POI. */
public class DirectionsRequest {
    public enum AccessibilityMode { CHOOSE_SHORTEST, ONLY_ACCESSIBLE }

    private final Point from;
    private final Angle bearingFrom;
    private final Point to;
    private final String poiToIdentifier;
    private final AccessibilityMode accessibilityMode;

    private DirectionsRequest(Builder builder) {
        this.from = builder.from;
        this.bearingFrom = builder.bearingFrom;
        this.to = builder.to;
        this.poiToIdentifier = builder.poiToIdentifier;
        this.accessibilityMode = builder.accessibilityMode;
    }

    public Point getFrom() { return from; }
    public Angle getBearingFrom() { return bearingFrom; }
    public Point getTo() { return to; }
    public String getPoiToIdentifier() { return poiToIdentifier; }
    public AccessibilityMode getAccessibilityMode() { return accessibilityMode; }

    public static class Builder {
        private Point from;
        private Angle bearingFrom;
        private Point to;
        private String poiToIdentifier;
        /**
         * A request built without calling accessibilityMode gets CHOOSE_SHORTEST.
         */
        private AccessibilityMode accessibilityMode = AccessibilityMode.CHOOSE_SHORTEST;

        public Builder() {
        }

        /**
         * Copies every field, so, for example, a new start point can be set while the destination
         * and mode stay as they were.
         */
        public Builder(DirectionsRequest request) {
            from = request.from;
            bearingFrom = request.bearingFrom;
            to = request.to;
            poiToIdentifier = request.poiToIdentifier;
            accessibilityMode = request.accessibilityMode;
        }

        /**
         * The start point and bearing are always set together. A null bearing is stored as it is.
         */
        public Builder from(Point from, Angle bearing) {
            this.from = from;
            this.bearingFrom = bearing;
            return this;
        }

        /**
         * Sets a point destination. The POI overload fills a separate field, and neither call
         * clears the other, so both can end up set.
         */
        public Builder to(Point to) {
            this.to = to;
            return this;
        }

        public Builder to(String poiIdentifier) {
            this.poiToIdentifier = poiIdentifier;
            return this;
        }

        public Builder accessibilityMode(AccessibilityMode mode) {
            this.accessibilityMode = mode;
            return this;
        }

        /**
         * No field is checked here. The request takes the builder's current values, so changing
         * the builder afterwards does not alter requests already built.
         */
        public DirectionsRequest build() {
            return new DirectionsRequest(this);
        }
    }
}
