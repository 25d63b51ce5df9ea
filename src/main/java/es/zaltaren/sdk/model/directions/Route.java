/*
 * Holds a computed route: the request, its ordered steps and indications, the building, its
 * floors, restrictions and the target POI. Instances come only from Builder, whose setters each
 * store one value and return the builder for chaining; build hands the builder to the private
 * constructor. getDistance derives the route length from the steps each time it is called.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** The answer to a {@link DirectionsRequest}: its steps and indications. */
public class Route {
    public final DirectionsRequest request;
    public final List<RouteStep> steps;
    public final List<Indication> indications;
    public final Building building;
    public final Collection<Floor> buildingFloors;
    public final List<?> restrictions;
    public final Poi poiTo;

    private Route(Builder b) {
        request = b.request;
        // Null steps, indications and restrictions become empty immutable lists, so getDistance,
        // toString and callers can iterate without null checks; building, buildingFloors and poiTo
        // stay null when unset.
        steps = b.steps == null ? Collections.<RouteStep>emptyList() : b.steps;
        indications = b.indications == null ? Collections.<Indication>emptyList() : b.indications;
        building = b.building;
        buildingFloors = b.buildingFloors;
        restrictions = b.restrictions == null ? Collections.emptyList() : b.restrictions;
        poiTo = b.poiTo;
    }

    public DirectionsRequest getRequest() { return request; }
    public List<RouteStep> getSteps() { return steps; }
    public List<Indication> getIndications() { return indications; }
    public Poi getPoiTo() { return poiTo; }

    public double getDistance() {
        // Sums step distances on every call: a route with no steps gives 0, and steps of 12.5 and
        // 7.5 m give 20.0.
        double total = 0;
        for (RouteStep step : steps) {
            total += step.distance;
        }
        return total;
    }

    @Override
    public String toString() {
        // For that two-step route with no indications this prints Route{2 steps, 20.0 m, []}.
        return String.format(java.util.Locale.ROOT, "Route{%d steps, %.1f m, %s}", steps.size(), getDistance(), indications);
    }

    public static class Builder {
        private DirectionsRequest request;
        private List<RouteStep> steps;
        private List<Indication> indications;
        private Building building;
        private Collection<Floor> buildingFloors;
        private List<?> restrictions;
        private Poi poiTo;

        public Builder request(DirectionsRequest request) { this.request = request; return this; }
        /**
         * Accepts an untyped List; getSteps and getDistance treat its elements as RouteStep.
         */
        @SuppressWarnings("unchecked")
        public Builder steps(List steps) { this.steps = steps; return this; }
        public Builder indications(List<Indication> indications) { this.indications = indications; return this; }
        public Builder building(Building building) { this.building = building; return this; }
        public Builder buildingFloors(Collection<Floor> floors) { this.buildingFloors = floors; return this; }
        public Builder restrictions(List<?> restrictions) { this.restrictions = restrictions; return this; }
        public Builder poiTo(Poi poi) { this.poiTo = poi; return this; }

        public Route build() {
            return new Route(this);
        }
    }
}
