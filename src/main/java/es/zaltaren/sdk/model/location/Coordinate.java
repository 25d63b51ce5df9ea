/*
 * Holds an immutable latitude and longitude pair with value equality; Location equality and
 * hashing rely on it.
 */
package es.zaltaren.sdk.model.location;

/**
 * A WGS84 position in degrees.
 */
public class Coordinate {
    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Coordinate)) return false;
        Coordinate other = (Coordinate) o;
        // Comparison uses Double.compare, so NaN equals NaN and 0.0 differs from -0.0; hashCode
        // combines the same two fields, which keeps it consistent with equals.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "Coordinate{" + latitude + ", " + longitude + "}";
    }
}
