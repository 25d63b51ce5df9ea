/*
 * Records a ground-truth position as x, y and an integer floor id; the timestamp is read from the
 * system clock, in milliseconds since the epoch, when the event is constructed.
 */
package es.zaltaren.sdk.model.location.groundtruth;

/**
 * Where the user really is (floor-plan metres and floor), sent while positioning to measure it.
 */
public class GroundTruthEvent {
    public final float x;
    public final float y;
    public final int floorId;
    public final long timestamp;

    public GroundTruthEvent(float x, float y, int floorId) {
        this.x = x;
        this.y = y;
        this.floorId = floorId;
        this.timestamp = System.currentTimeMillis();
    }
}
