// Stand-in for the Anura measurement pipeline and its listener: camera frames go to the face tracker; preparing, constraints from the face it was told of, progress by time, and chunk and final results (heart rate and SNR from the period of the face's mean green value) are worked out here, with no cloud analysis.
package ai.dordevik.anurasdk.core

import ai.dordevik.anurasdk.config.Configuration
import ai.dordevik.anurasdk.config.DfxPipeConfiguration
import ai.dordevik.anurasdk.config.DfxPipeConfiguration.RuntimeKey
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire
import ai.dordevik.anurasdk.core.result.MeasurementResults
import ai.dordevik.anurasdk.core.states.MeasurementState
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.face.FaceTrackerAdapter
import ai.dordevik.anurasdk.face.FaceTrackerAdapterListener
import ai.dordevik.anurasdk.render.Render
import ai.dordevik.anurasdk.utils.DCResult
import ai.dordevik.dfx.ChunkPayload
import ai.dordevik.dfx.ConstraintResult.ConstraintReason
import ai.dordevik.dfx.ConstraintResult.ConstraintStatus
import ai.dordevik.dfx.Face
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.opencv.core.Rect
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

interface MeasurementPipelineListener {
    fun onMeasurementPreparing(dcResult: DCResult?)
    fun onMeasurementPrepared()
    fun onMeasurementStarted()
    fun onMeasurementStopped()
    fun onMeasurementLightParam(dcResult: DCResult, index: Int, maxISO: Int, exposureDuration: Long, aeCompensation: Int, lightQAS: Float)
    fun onHistogramReceived(regionCenters: FloatArray, histograms: FloatArray)
    fun onMeasurementConstraint(isMeasuring: Boolean, status: ConstraintStatus?, constraints: Map<String, ConstraintStatus>?)
    fun onMeasurementFinishAnalyzing() {}
    fun onMeasurementPartialResult(payload: ChunkPayload?, results: MeasurementResults)
    fun onMeasurementDone(payload: ChunkPayload?, result: MeasurementResults)
    fun onMeasurementError(error: AnuraError)
    fun onMeasurementProgress(progressPercent: Float, frameRate: Float)
    fun onNetworkChange(isAvailable: Boolean)
}

class MeasurementPipeline private constructor(
    private val duration: Int,
    private val format: VideoFormat,
    private val faceTracker: FaceTrackerAdapter,
    private var listener: MeasurementPipelineListener?,
    configurations: Map<String, Configuration<*, *>>
) : FaceTrackerAdapterListener {
    private val handler = Handler(Looper.getMainLooper())
    private val camera = Camera(format)
    private val dfx = configurations.values.filterIsInstance<DfxPipeConfiguration>().firstOrNull()
    private val chunks = dfx?.getRuntimeParameterInt(RuntimeKey.TOTAL_NUMBER_CHUNKS, 6) ?: 6
    private val trackerError = faceTracker.open(this)
    private var state = MeasurementState.Off
    // Face state, kept on the main looper: the tracker answers from its own thread.
    @Volatile private var tracking = false
    private var faceSeen = false
    private var faceRect: Rect? = null
    private var movement = 0.0
    private var violations = emptySet<String>()
    private var firstFrame = 0L
    private var frames = 0L
    private var start = 0L
    private var chunkStart = 0
    private val times = ArrayList<Long>()
    private val greens = ArrayList<Float>()
    private var results = ArrayList<MeasurementResults>()
    private var measurementId = ""
    private val frameTask = Runnable { onFrame() }

    fun setListener(listener: MeasurementPipelineListener) { this.listener = listener }

    fun prepare(frontCamera: Boolean): AnuraError {
        if (trackerError != AnuraError.Core.OK) return trackerError
        if (state != MeasurementState.Off) return AnuraError.Core.OK
        state = MeasurementState.Preparing
        faceSeen = false; faceRect = null; violations = emptySet()
        firstFrame = SystemClock.uptimeMillis(); frames = 0
        listener?.onMeasurementPreparing(DCResult.OK)
        handler.post(frameTask)
        return AnuraError.Core.OK
    }

    fun unprepare() {
        state = MeasurementState.Off
        handler.removeCallbacks(frameTask)
        faceTracker.stopTrack()
    }

    fun close() {
        unprepare()
        listener = null
    }

    fun startMeasurement(questionnaire: MeasurementQuestionnaire, studyId: String, partnerId: String): AnuraError {
        if (state != MeasurementState.ReadyToMeasure) return AnuraError.Core.ERROR
        state = MeasurementState.Measuring
        start = SystemClock.uptimeMillis(); chunkStart = 0
        times.clear(); greens.clear(); results = ArrayList()
        measurementId = UUID.randomUUID().toString()
        listener?.onMeasurementStarted()
        return AnuraError.Core.OK
    }

    fun stopMeasurement(): AnuraError {
        if (state == MeasurementState.Measuring || state == MeasurementState.Analyzing) state = MeasurementState.Preparing
        return AnuraError.Core.OK
    }

    /** No preview is drawn, so the screen size changes nothing. */
    fun setScreenSize(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {}

    override fun onFaceDetected(count: Int) {
        if (count == 0) handler.post { tracking = false; faceSeen = true; faceRect = null }
    }

    override fun onFacePointsTracked(faces: Map<String, Face>) {
        val rect = faces.values.firstOrNull()?.faceRect?.clone() ?: return
        handler.post {
            val previous = faceRect
            movement = if (previous == null) 0.0 else hypot(
                (rect.x + rect.width / 2.0) - (previous.x + previous.width / 2.0),
                (rect.y + rect.height / 2.0) - (previous.y + previous.height / 2.0))
            tracking = false; faceSeen = true; faceRect = rect
        }
    }

    private fun onFrame() {
        if (state == MeasurementState.Off) return
        val now = SystemClock.uptimeMillis()
        val frame = camera.frame(now)
        // A frame that comes while the tracker is busy is measured but not tracked.
        if (!tracking) {
            tracking = true
            if (faceTracker.track(frame, arrayOf()) != AnuraError.Core.OK) tracking = false
        }
        val stats = faceRect?.let { faceStats(frame.pixelData, it) }
        frame.release()
        frames++
        checkConstraints(now, stats)
        if (state == MeasurementState.Measuring && stats != null) measure(now, stats[0])
        if (state != MeasurementState.Off) handler.postAtTime(frameTask, firstFrame + frames * 1000 / format.frameRate)
    }

    /** Mean green and luma of the face, and mean luma of the whole frame. */
    private fun faceStats(pixels: ByteArray, rect: Rect): FloatArray {
        var green = 0.0; var luma = 0.0; var count = 0
        for (y in max(0, rect.y) until min(format.height, rect.y + rect.height)) {
            for (x in max(0, rect.x) until min(format.width, rect.x + rect.width)) {
                val i = (y * format.width + x) * 4
                green += pixels[i + 1].toInt() and 0xff
                luma += luma(pixels, i)
                count++
            }
        }
        var frameLuma = 0.0
        for (i in pixels.indices step 64) frameLuma += luma(pixels, i)
        val n = max(count, 1)
        return floatArrayOf((green / n).toFloat(), (luma / n).toFloat(), (frameLuma * 64 / pixels.size).toFloat())
    }

    private fun luma(p: ByteArray, i: Int) =
        0.299 * (p[i].toInt() and 0xff) + 0.587 * (p[i + 1].toInt() and 0xff) + 0.114 * (p[i + 2].toInt() and 0xff)

    private fun frameRate(now: Long) = if (now > firstFrame) frames * 1000f / (now - firstFrame) else format.frameRate.toFloat()

    private fun check(key: RuntimeKey) = dfx?.getRuntimeParameterBoolean(key, false) ?: false

    private fun checkConstraints(now: Long, stats: FloatArray?) {
        if (!faceSeen) return
        val found = LinkedHashSet<String>()
        val rect = faceRect
        if (rect == null || stats == null) found += ConstraintReason.FACE_NONE.name else {
            if (check(RuntimeKey.CHECK_FACE_DISTANCE) && rect.width < format.width / 4) found += ConstraintReason.FACE_FAR.name
            if (check(RuntimeKey.CHECK_FACE_CENTERED) && (abs(rect.x + rect.width / 2 - format.width / 2) > format.width / 5 ||
                        abs(rect.y + rect.height / 2 - format.height / 2) > format.height / 5)) found += ConstraintReason.FACE_OFFTARGET.name
            if (check(RuntimeKey.CHECK_FACE_MOVEMENT) && movement > format.width / 20.0) found += ConstraintReason.FACE_MOVEMENT.name
            if (stats[1] < 50) found += ConstraintReason.IMAGE_DARK.name
            if (stats[2] - stats[1] > 60) found += ConstraintReason.IMAGE_BACKLIT.name
        }
        if (frames >= format.frameRate && frameRate(now) < format.frameRate / 2f) found += ConstraintReason.LOW_FPS.name
        if (found.isEmpty()) {
            if (state == MeasurementState.Preparing) {
                state = MeasurementState.ReadyToMeasure
                listener?.onMeasurementPrepared()
            }
        } else if (found != violations || state == MeasurementState.Measuring) {
            // A broken constraint ends a running measurement; the face must settle again first.
            val measuring = state == MeasurementState.Measuring
            if (state != MeasurementState.Analyzing) state = MeasurementState.Preparing
            if (measuring) listener?.onMeasurementStopped()
            listener?.onMeasurementConstraint(measuring, ConstraintStatus.Error, found.associateWith { ConstraintStatus.Error })
        }
        violations = found
    }

    private fun measure(now: Long, green: Float) {
        times += now; greens += green
        val total = duration * 1000L
        val elapsed = now - start
        listener?.onMeasurementProgress(min(100f, elapsed * 100f / total), frameRate(now))
        if (elapsed < (results.size + 1) * total / chunks) return
        val last = results.size + 1 >= chunks
        val from = if (last) 0 else chunkStart
        val payload = ChunkPayload(results.size, greens.subList(chunkStart, greens.size).toFloatArray())
        val result = analyse(results.size, greens.subList(from, greens.size), times.subList(from, times.size))
        results.add(result)
        chunkStart = greens.size
        if (last) {
            state = MeasurementState.Analyzing
            listener?.onMeasurementDone(payload, result)
        } else {
            listener?.onMeasurementPartialResult(payload, result)
        }
    }

    /** Heart rate from the strongest autocorrelation lag between 40 and 180 per minute; SNR from its strength. */
    private fun analyse(chunkOrder: Int, signal: List<Float>, stamps: List<Long>): MeasurementResults {
        var heartRate = -1.0
        var snr = NO_SIGNAL
        val n = signal.size
        if (n > 2 && stamps.last() > stamps.first()) {
            val fps = (n - 1) * 1000.0 / (stamps.last() - stamps.first())
            val mean = signal.average()
            val x = DoubleArray(n) { signal[it] - mean }
            val minLag = max(2, (fps * 60 / 180).roundToInt())
            val maxLag = min(n - 3, (fps * 60 / 40).roundToInt())
            if (x.any { abs(it) > 1e-6 } && maxLag > minLag) {
                val c = DoubleArray(maxLag + 2) { lag -> if (lag < minLag - 1) 0.0 else correlation(x, lag) }
                val best = (minLag..maxLag).maxByOrNull { c[it] }!!
                val curve = c[best - 1] - 2 * c[best] + c[best + 1]
                val period = best + if (curve < 0) (c[best - 1] - c[best + 1]) / (2 * curve) else 0.0
                heartRate = 60 * fps / period
                val r = c[best].coerceIn(0.001, 0.999)
                snr = 10 * log10(r / (1 - r))
            }
        }
        val channels = mapOf(
            "HR_BPM" to MeasurementResults.ChannelValue(listOf((heartRate * MULTIPLIER).toFloat()), listOf()),
            "SNR" to MeasurementResults.ChannelValue(listOf((snr * MULTIPLIER).toFloat()), listOf()))
        return MeasurementResults(measurementId, chunkOrder, snr, snr >= 0, heartRate, MULTIPLIER, channels, results)
    }

    private fun correlation(x: DoubleArray, lag: Int): Double {
        var xy = 0.0; var xx = 0.0; var yy = 0.0
        for (i in 0 until x.size - lag) { xy += x[i] * x[i + lag]; xx += x[i] * x[i]; yy += x[i + lag] * x[i + lag] }
        return if (xx > 0 && yy > 0) xy / sqrt(xx * yy) else 0.0
    }

    companion object {
        private const val MULTIPLIER = 100
        private const val NO_SIGNAL = -100.0

        fun createMeasurementPipeline(
            core: Core, duration: Int, format: VideoFormat, studyFile: ByteArray, render: Render,
            configurations: HashMap<String, Configuration<*, *>>, faceTracker: FaceTrackerAdapter,
            listener: MeasurementPipelineListener
        ) = MeasurementPipeline(duration, format, faceTracker, listener, configurations)
    }
}
