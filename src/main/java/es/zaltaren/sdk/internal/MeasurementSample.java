package es.zaltaren.sdk.internal;

public class MeasurementSample {
    public final long timestamp;
    public final float[] values = new float[6];
    public float scale;
    public int count;

    /**
     * Up to six values are copied; a longer array throws, and a shorter one leaves the remaining
     * slots at zero.
     */
    public MeasurementSample(long j, float[] fArr, float f, int i) {
        this.timestamp = j;
        this.scale = f;
        this.count = i;
        System.arraycopy(fArr, 0, this.values, 0, fArr.length);
    }

    @Override
    public String toString() {
        return "";
    }
}
