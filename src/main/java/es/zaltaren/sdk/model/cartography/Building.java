/*
 * Building model with the geometry to convert between WGS84 coordinates and the building's own
 * frame. toCartesian and toCoordinate use a flat-earth approximation around center, move the
 * origin by half the width and height, and rotate by rotation, and each undoes the other.
 * routePointsForDevice builds route Points from custom fields through toCoordinate.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.internal.BuildingModel;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A building: a rectangle of width x height metres around its center, rotated by rotation
 * radians (counter-clockwise from east). Cartesian coordinates start at the rectangle's corner.
 */
public class Building {
    /**
     * Approximate metres per degree of latitude. The same value, scaled by the cosine of the
     * center's latitude, is used for longitude.
     */
    private static final double METERS_PER_DEGREE = 111320.0;

    public final String identifier;
    public final String name;
    public final Coordinate center;
    public final double width;
    public final double height;
    public final double rotation;
    public final Map<String, String> customFields;
    public final List<Floor> floors;
    public final BuildingModel details;

    public Building(String identifier, String name, Coordinate center, double width, double height, double rotation,
                    Map<String, String> customFields, List<Floor> floors, BuildingModel details) {
        this.identifier = identifier;
        this.name = name;
        this.center = center;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.customFields = customFields;
        this.floors = floors;
        this.details = details;
    }

    public String getIdentifier() { return identifier; }
    public String getName() { return name; }
    public Coordinate getCenter() { return center; }
    public Map<String, String> getCustomFields() { return customFields; }
    public List<Floor> getFloors() { return floors; }

    /** The point's cartesian coordinate, or this building's projection of its coordinate. */
    public CartesianCoordinate toCartesian(Point point) {
        // A stored cartesian coordinate takes priority; only a point without one is projected.
        return point.getCartesianCoordinate() != null ? point.getCartesianCoordinate() : toCartesian(point.getCoordinate());
    }

    public CartesianCoordinate toCartesian(Coordinate coordinate) {
        // The east offset shrinks with cos(latitude); for example, at latitude 60°, 0.001° of
        // longitude is 111320 × 0.001 × 0.5 ≈ 55.7 m.
        double east = (coordinate.getLongitude() - center.getLongitude()) * METERS_PER_DEGREE * Math.cos(Math.toRadians(center.getLatitude()));
        double north = (coordinate.getLatitude() - center.getLatitude()) * METERS_PER_DEGREE;
        // Rotates the east/north offset into the building's axes; with rotation 0, x is east and y
        // is north.
        double x = east * Math.cos(rotation) + north * Math.sin(rotation);
        double y = -east * Math.sin(rotation) + north * Math.cos(rotation);
        // For example, a 40 × 20 building maps its center to (20, 10).
        return new CartesianCoordinate(x + width / 2, y + height / 2);
    }

    public Coordinate toCoordinate(CartesianCoordinate cartesian) {
        double x = cartesian.getX() - width / 2;
        double y = cartesian.getY() - height / 2;
        // Rotating by +rotation and dividing by the same factors undo toCartesian's rotation and
        // scaling.
        double east = x * Math.cos(rotation) - y * Math.sin(rotation);
        double north = x * Math.sin(rotation) + y * Math.cos(rotation);
        return new Coordinate(center.getLatitude() + north / METERS_PER_DEGREE,
                center.getLongitude() + east / (METERS_PER_DEGREE * Math.cos(Math.toRadians(center.getLatitude()))));
    }

    public boolean containsCartesian(CartesianCoordinate c) {
        // Bounds are inclusive and tested in the building's own axes, so the check follows the
        // rotated rectangle.
        return c.getX() >= 0 && c.getX() <= width && c.getY() >= 0 && c.getY() <= height;
    }

    /**
     * The route set on the dashboard for a device: custom field "route_points_<deviceId>", else
     * "route_points", a JSON array of {"floor_id", "x", "y"}. Empty when neither is set.
     */
    public List<Point> routePointsForDevice(long deviceId) {
        // The device-specific key is tried first, and the shared key is used only when it is
        // absent. A present but malformed device value does not fall back.
        String json = customFields.get("route_points_" + deviceId);
        if (json == null) {
            json = customFields.get("route_points");
        }
        if (json == null) {
            return Collections.emptyList();
        }
        List<Point> points = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                CartesianCoordinate cartesian = new CartesianCoordinate(item.getDouble("x"), item.getDouble("y"));
                // Each point carries this building's identifier, the given cartesian values and
                // their world coordinate.
                points.add(new Point(identifier, item.getString("floor_id"), toCoordinate(cartesian), cartesian));
            }
        } catch (JSONException e) {
            // One malformed entry, such as one missing "x", discards the whole route, so the
            // result is an empty list rather than a partial one.
            return Collections.emptyList();
        }
        return points;
    }

    @Override
    public String toString() {
        return "Building{" + identifier + " '" + name + "', " + floors.size() + " floors}";
    }
}
