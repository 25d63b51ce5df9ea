// Stand-in for the Anura SDK core, video format and frames, with a stand-in camera: frames a run supplies through Core.frameSource, or by default a synthetic face whose green value pulses at 72 per minute.
package ai.dordevik.anurasdk.core

import android.content.Context
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.opencv_java
import org.opencv.core.CvType
import org.opencv.core.Mat
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin

class Core private constructor(val context: Context) {
    companion object {
        /** RGBA pixels of the frame taken at the given time (ms); null keeps the synthetic face. */
        var frameSource: ((format: VideoFormat, timestampMs: Long) -> ByteArray)? = null

        fun createAnuraCore(context: Context) = Core(context.applicationContext ?: context)
    }
}

class VideoFormat(val colorFormat: ColorFormat, val frameRate: Int, val width: Int, val height: Int) {
    enum class ColorFormat { RGBA }
}

/** A camera frame, counted: it is freed once every holder has released it. */
class AnuraVideoFrame(val videoFormat: VideoFormat, val pixelData: ByteArray, val timestamp: Long) {
    private val holders = AtomicInteger(1)
    private var image: Mat? = null

    val cvImage: Mat?
        @Synchronized get() {
            if (image == null && holders.get() > 0) {
                image = Mat(videoFormat.height, videoFormat.width, CvType.CV_8UC4).also { it.put(0, 0, pixelData) }
            }
            return image
        }

    fun retain() { holders.incrementAndGet() }

    @Synchronized fun release() {
        if (holders.decrementAndGet() == 0) { image?.release(); image = null }
    }

    companion object {
        init { Loader.load(opencv_java::class.java) }
    }
}

internal class Camera(private val format: VideoFormat) {
    private val background = ByteArray(format.width * format.height * 4)
    private val facePixels: IntArray

    init {
        val face = ArrayList<Int>()
        val cx = format.width / 2f; val cy = format.height / 2f
        val rx = format.width / 4f; val ry = format.height / 4f
        for (y in 0 until format.height) for (x in 0 until format.width) {
            val i = (y * format.width + x) * 4
            val inFace = ((x - cx) / rx).let { it * it } + ((y - cy) / ry).let { it * it } <= 1f
            if (inFace) face.add(i)
            background[i] = (if (inFace) 200 else 40).toByte()
            background[i + 1] = (if (inFace) 150 else 40).toByte()
            background[i + 2] = (if (inFace) 120 else 40).toByte()
            background[i + 3] = 255.toByte()
        }
        facePixels = face.toIntArray()
    }

    fun frame(timestampMs: Long): AnuraVideoFrame {
        val pixels = Core.frameSource?.invoke(format, timestampMs) ?: background.copyOf().also {
            val green = (150 + 6 * sin(2 * PI * 1.2 * timestampMs / 1000.0)).toInt().toByte()
            for (i in facePixels) it[i + 1] = green
        }
        return AnuraVideoFrame(format, pixels, timestampMs)
    }
}
