/*
 * Pairs a floor identifier with a cell size; both are final and set only by the constructor.
 */
package es.zaltaren.sdk.model.cartography.calibration;

/**
 * The calibration grid of a floor: square cells of cellSize metres.
 */
public class Grid {
    public final String floorIdentifier;
    public final double cellSize;

    public Grid(String floorIdentifier, double cellSize) {
        this.floorIdentifier = floorIdentifier;
        this.cellSize = cellSize;
    }
}
