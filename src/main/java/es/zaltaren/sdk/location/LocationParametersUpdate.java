/*
 * Immutable set of changes for running positioning, made through its Builder. The private
 * constructor copies the builder's lists into unmodifiable lists. Builder(update) starts a new
 * builder from an existing update so it can be edited into another one.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Changes applied to running positioning: a route that delimits the locations, or the devices to
 * follow in realtime.
 */
public class LocationParametersUpdate {
    private final String buildingIdentifier;
    private final boolean locationDelimitedByRoute;
    private final List<Point> routePoints;
    private final int routeId;
    private final boolean updateDevicesToFollow;
    private final List<String> devicesToFollow;

    private LocationParametersUpdate(Builder b) {
        buildingIdentifier = b.buildingIdentifier;
        locationDelimitedByRoute = b.locationDelimitedByRoute;
        // Copying and then wrapping keeps the update's lists apart from the builder. Wrapping
        // alone would show points added to the builder after build().
        routePoints = Collections.unmodifiableList(new ArrayList<>(b.routePoints));
        routeId = b.routeId;
        updateDevicesToFollow = b.updateDevicesToFollow;
        devicesToFollow = Collections.unmodifiableList(new ArrayList<>(b.devicesToFollow));
    }

    public String getBuildingIdentifier() { return buildingIdentifier; }
    public boolean isLocationDelimitedByRoute() { return locationDelimitedByRoute; }
    public List<Point> getRoutePoints() { return routePoints; }
    public int getRouteId() { return routeId; }
    public boolean getUpdateDevicesToFollow() { return updateDevicesToFollow; }
    public List<String> getDevicesToFollow() { return devicesToFollow; }

    public static class Builder {
        /**
         * Defaults are an empty building identifier, no route delimitation, route id 0, no route
         * points and no change to followed devices.
         */
        private String buildingIdentifier = "";
        private boolean locationDelimitedByRoute;
        private final List<Point> routePoints = new ArrayList<>();
        private int routeId;
        /**
         * Separates "leave followed devices as they are" (false) from "replace them" (true). This
         * means a list set to empty through devicesToFollow still counts as a change.
         */
        private boolean updateDevicesToFollow;
        private final List<String> devicesToFollow = new ArrayList<>();

        public Builder() {
        }

        public Builder(LocationParametersUpdate update) {
            buildingIdentifier = update.buildingIdentifier;
            locationDelimitedByRoute = update.locationDelimitedByRoute;
            routePoints.addAll(update.routePoints);
            routeId = update.routeId;
            updateDevicesToFollow = update.updateDevicesToFollow;
            devicesToFollow.addAll(update.devicesToFollow);
        }

        public Builder buildingIdentifier(String id) { buildingIdentifier = id; return this; }
        public Builder locationDelimitedByRoute(boolean value) { locationDelimitedByRoute = value; return this; }
        /**
         * Appends rather than replaces; calling it with [a] and then [b] gives [a, b].
         */
        public Builder addRoutePoints(List<Point> points) { routePoints.addAll(points); return this; }
        public Builder routeId(int id) { routeId = id; return this; }

        /** Replaces the devices followed in realtime; identifiers are digit strings. */
        public Builder devicesToFollow(List<String> devices) {
            // Apart from copying an existing update, this setter is the only place the flag
            // becomes true, so passing an empty list marks an explicit empty set.
            updateDevicesToFollow = true;
            devicesToFollow.clear();
            // The elements are copied in, so later changes to the caller's list do not reach the
            // builder.
            devicesToFollow.addAll(devices);
            return this;
        }

        public LocationParametersUpdate build() { return new LocationParametersUpdate(this); }
    }
}
