/*
 * Wraps an angle stored in radians, built from either unit by the static factories, with value
 * equality.
 */
package es.zaltaren.sdk.model.location;

/**
 * An angle, kept in radians.
 */
public class Angle {
    private final double radians;

    private Angle(double radians) {
        this.radians = radians;
    }

    public static Angle fromRadians(double radians) {
        return new Angle(radians);
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(Math.toRadians(degrees));
    }

    public double radians() {
        return radians;
    }

    public double degrees() {
        return Math.toDegrees(radians);
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching hashCode.
        // toString of fromRadians(Math.PI) gives 180.0°.
        return o instanceof Angle && Double.compare(radians, ((Angle) o).radians) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(radians);
    }

    @Override
    public String toString() {
        return degrees() + "°";
    }
}
