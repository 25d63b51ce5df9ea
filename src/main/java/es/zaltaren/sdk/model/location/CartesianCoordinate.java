/*
 * Holds an immutable x, y pair with value equality and a readable toString.
 */
package es.zaltaren.sdk.model.location;

/**
 * A position in metres on a building's floor plan.
 */
public class CartesianCoordinate {
    private final double x;
    private final double y;

    public CartesianCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CartesianCoordinate)) return false;
        CartesianCoordinate other = (CartesianCoordinate) o;
        // Double.compare treats NaN as equal to itself and separates 0.0 from -0.0, so equal
        // coordinates always share the hashCode built from the same two values.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "CartesianCoordinate{" + x + ", " + y + "}";
    }
}
