/*
 * Holds the grid that a set of calibration scans belongs to.
 */
package es.zaltaren.sdk.model.cartography.calibration;

/**
 * Calibration scans taken on a grid.
 */
public class Scans {
    public final Grid grid;

    public Scans(Grid grid) {
        this.grid = grid;
    }
}
