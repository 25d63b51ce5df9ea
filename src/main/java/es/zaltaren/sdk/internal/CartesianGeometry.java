/*
 * Holds plane-geometry helpers on CartesianCoordinate values: Euclidean distance, and projection
 * of a point onto a segment that is clamped to the segment's endpoints.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

public class CartesianGeometry {
    /**
     * This is the straight-line distance; for example, (0,0) and (3,4) are 5 apart.
     */
    public static double distance(CartesianCoordinate a, CartesianCoordinate b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2.0d) + Math.pow(a.getY() - b.getY(), 2.0d));
    }

    public static <T extends CartesianCoordinate> CartesianCoordinate closestPointOnSegment(T v, T w, T p) {
        // The endpoints are ordered by x and then by y, so v is the lower-left one.
        if (w.getX() < v.getX() || (w.getX() == v.getX() && w.getY() < v.getY())) {
            T aux = v;
            v = w;
            w = aux;
        }
        // This value is the squared length of the segment. Zero means both endpoints coincide, and
        // then v is returned.
        double crossProduct = Math.pow(v.getX() - w.getX(), 2.0d) + Math.pow(v.getY() - w.getY(), 2.0d);
        if (crossProduct == 0.0d) {
            return v;
        }
        double u = ((p.getX() - v.getX()) * (w.getX() - v.getX())) + ((p.getY() - v.getY()) * (w.getY() - v.getY()));
        // t is the projection parameter clamped to [0,1]. For v=(0,0), w=(4,0) and p=(2,3): the
        // squared length is 16, u is 8 and t is 0.5, giving (2,0). For p=(-1,5), u is -4, t clamps
        // to 0, and the v object itself is returned.
        double t = Math.max(0.0d, Math.min(1.0d, u / crossProduct));
        return t == 0.0d ? v : t == 1.0d ? w : new CartesianCoordinate(v.getX() + (t * (w.getX() - v.getX())), v.getY() + (t * (w.getY() - v.getY())));
    }
}
