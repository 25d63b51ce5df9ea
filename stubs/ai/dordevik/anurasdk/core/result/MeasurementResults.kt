// Stand-in for the Anura SDK's measurement results: per-channel values (scaled by the multiplier) of one chunk or of the whole measurement.
package ai.dordevik.anurasdk.core.result

class MeasurementResults(
    val measurementID: String,
    val chunkOrder: Int,
    val snr: Double,
    val isSNRGood: Boolean,
    val heartRate: Double,
    val multiplier: Int,
    val channels: Map<String, ChannelValue>,
    /** The results of this measurement so far, this one included (left out of the JSON form). */
    @Transient val allResults: List<MeasurementResults> = emptyList()
) {
    class ChannelValue(val dataList: List<Float>, val notes: List<String>)
}
