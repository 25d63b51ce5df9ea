/*
 * Timestamped sample of six float values with a scale and a count.
 */
package es.zaltaren.sdk.internal;

public class MeasurementSample {
    public final long timestamp;
    public final float[] values = new float[6];
    public float scale;
    public int count;

    public MeasurementSample(long timestamp, float[] values, float scale, int count) {
        this.timestamp = timestamp;
        this.scale = scale;
        this.count = count;
        // values is copied in; more than six entries throw ArrayIndexOutOfBoundsException, and
        // fewer leave the rest zero.
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    @Override
    public String toString() {
        return "";
    }
}
