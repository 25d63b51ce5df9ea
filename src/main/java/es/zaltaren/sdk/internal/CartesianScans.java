/*
 * Scans for a grid that also carry a collection of Cartesian coordinates, stored as given in a
 * mutable field.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.calibration.Grid;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.Collection;

public class CartesianScans extends Scans {
    public Collection<CartesianCoordinate> coordinates;

    public CartesianScans(Grid grid, Collection<CartesianCoordinate> coordinates){
        super(grid);
        this.coordinates = coordinates;
    }
}
