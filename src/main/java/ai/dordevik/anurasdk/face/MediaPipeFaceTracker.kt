/*
 * Feeds video frames to a MediaPipe face mesh and turns the landmarks it returns into one Face,
 * with a bounding rect and named pose points, for a listener. open must run first: it builds the
 * mesh and routes its results to onFaceMeshResult. Each track call retains the frame, records its
 * format and queues a job that copies the pixels into the shared cached bitmap, sends it to the
 * mesh and then releases the frame. Results arrive later through the callback, which scales
 * normalized landmarks by the format that track stored most recently.
 */
package ai.dordevik.anurasdk.face

import ai.dordevik.anurasdk.core.AnuraVideoFrame
import ai.dordevik.anurasdk.core.VideoFormat
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.face.mediapipe.solutions.FaceMesh
import ai.dordevik.anurasdk.face.mediapipe.solutions.FaceMeshResult
import ai.dordevik.anurasdk.utils.AnuLogUtil
import ai.dordevik.dfx.Face
import ai.dordevik.dfx.PosePoint

import android.content.Context
import android.graphics.Bitmap
import android.util.Size

import com.google.mediapipe.formats.proto.LandmarkProto
import com.google.mediapipe.solutions.facemesh.FaceMeshOptions

import java.nio.ByteBuffer
import java.util.HashMap

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.opencv.core.Mat
import org.opencv.core.Point3
import org.opencv.core.Rect

class MediaPipeFaceTracker(private val context: Context) : FaceTrackerAdapter {
    private val inferenceTimeList by lazy { ArrayList<Long>() }
    private var listener: FaceTrackerAdapterListener? = null
    internal var faceMesh: FaceMesh? = null
    var cachedBitmap: Bitmap? = null
    private lateinit var videoFormat: VideoFormat
    /**
     * A single Face instance is reused for every result, so each callback overwrites the fields of
     * the object handed out before.
     */
    private var face = Face()
    /**
     * limitedParallelism(1) runs queued trackFrame jobs one at a time, so they never write the
     * shared cached bitmap at the same time.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1) + Job())

    init {
        face.poseValid = false
    }

    private fun setUpFaceMesh() {
        // Tracks at most one face on the GPU in video mode, with static image mode off, and a low
        // tracking confidence.
        faceMesh = FaceMesh(
            context, FaceMeshOptions.builder().setRunOnGpu(true).setMaxNumFaces(1).setRefineLandmarks(false)
                .setMinTrackingConfidence(0.1f).setStaticImageMode(false).build()
        )
        faceMesh?.setResultListener { faceMeshResult: FaceMeshResult -> onFaceMeshResult(faceMeshResult) }
    }

    override fun close() {
        // A trackFrame job still queued after close finds the bitmap recycled and returns without
        // sending, but still releases its frame.
        cachedBitmap?.recycle()
        faceMesh?.close()
        listener = null
    }

    override fun open(listener: FaceTrackerAdapterListener): AnuraError {
        AnuLogUtil.d("MediaPipeFaceTrackerAdapter", "face tracker open")
        this.listener = listener
        try {
            setUpFaceMesh()
        } catch (e: Exception) {
            AnuLogUtil.e("MediaPipeFaceTrackerAdapter", "Error setting up FaceMesh", e)
            return AnuraError.Core.FACE_TRACKER_ERROR
        }
        return AnuraError.Core.OK
    }

    override fun track(frame: AnuraVideoFrame, attributes: Array<String>): AnuraError {
        val image: Mat? = frame.cvImage
        if (image == null || frame.pixelData.isEmpty()) {
            AnuLogUtil.e("MediaPipeFaceTrackerAdapter", "Frame doesn't have image, face is not recognized.")
            return AnuraError.Core.ERROR
        }
        if (faceMesh == null) return AnuraError.Core.ERROR

        // The bitmap is recreated whenever its width or height differs from the image, so the
        // pixel copy always targets a frame-sized ARGB_8888 bitmap.
        if (cachedBitmap == null || cachedBitmap!!.width != image.width()) {
            cachedBitmap = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888)
        }else if(cachedBitmap!!.height != image.height()){
            cachedBitmap = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888)
        }
        // Keeps the frame alive after this call returns; trackFrame releases it in its finally
        // block.
        frame.retain()
        videoFormat = frame.videoFormat
        // Returns OK at once, and the detection result comes later through the mesh callback.
        scope.launch {trackFrame(frame,this@MediaPipeFaceTracker) }
        return AnuraError.Core.OK
    }

    override fun setTrackingRegion(x: Int, y: Int, width: Int, height: Int) {

    }

    override fun stopTrack() {
    }

    private fun onFaceMeshResult(result: FaceMeshResult) {
        val timestamp = result.timestamp()
        val faces = HashMap<String, Face>()
        // With no landmarks the face is marked invalid and the listener hears zero faces, but
        // onFacePointsTracked is not called.
        if (result.multiFaceLandmarks().isEmpty()) {
            face.poseValid = false
            listener?.onFaceDetected(0)
        } else {
            val lms = result.multiFaceLandmarks()[0]
            val ll = lms.landmarkList
            val width = videoFormat.width
            val height = videoFormat.height
            val canvasSize = Size(width, height)
            // TODO: currently support 1 face only
            face.id = "1"
            face.poseValid = true
            val rect = Rect()
            if (!ll.isEmpty()) {
                var minx = ll[0].x
                var miny = ll[0].y
                var maxx = 0.0f
                var maxy = 0.0f
                for (lm in ll) {
                    minx = min(lm.x, minx)
                    miny = min(lm.y, miny)
                    maxx = max(lm.x, maxx)
                    maxy = max(lm.y, maxy)
                }
                // Landmarks are normalized to 0..1, so on a 640-wide frame x values from 0.25 to
                // 0.75 give rect.x 160 and width 320.
                rect.x = (minx * canvasSize.width).toInt()
                rect.y = (miny * canvasSize.height).toInt()
                rect.width = ((maxx - minx) * canvasSize.width).toInt()
                rect.height = ((maxy - miny) * canvasSize.height).toInt()
                // The origin is kept non-negative and the size is capped at the frame size.
                rect.x = max(0, rect.x)
                rect.y = max(0, rect.y)
                rect.width = min(canvasSize.width, rect.width)
                rect.height = min(canvasSize.height, rect.height)
            }
            face.faceRect = rect
            val pps = HashMap<String, PosePoint>()
            // Each key maps to one or more landmark indices, which toPosePoint averages into a
            // single point.
            for (entry in MediaPipeFacePoints.MPEG4_POINT_TO_MEDIA_PIPE_POINT_MAP.entries) {
                pps[entry.key] = toPosePoint(entry.value, ll, canvasSize)
            }
            for (x in MediaPipeFacePoints.getFacialLandmarksToBeDrawn()) {
                // Here the keys are landmark index strings, parsed back into one index each, so
                // the point sits exactly on that landmark.
                pps[x] = toPosePoint(arrayOf(Integer.valueOf(x)), ll, canvasSize)
            }
            face.posePoints = pps
            // The map holds at most one entry, under the id "1".
            faces[face.id] = face
            listener?.onFaceDetected(faces.size)
            listener?.onFacePointsTracked(faces)
        }
    }


    // Averages the given landmarks into one pose point in frame pixel coordinates
    private fun toPosePoint(
        landmarkIndices: Array<Int>, ll: List<LandmarkProto.NormalizedLandmark>,
        canvasSize: Size
    ): PosePoint {
        val pp = PosePoint()
        pp.quality = 1.0f
        pp.valid = true
        val point = Point3()
        // lm points to origin matrix shape ratio
        for (landmarkIndex in landmarkIndices) {
            point.x += ll[landmarkIndex].x.toDouble() * canvasSize.width
            point.y += ll[landmarkIndex].y.toDouble() * canvasSize.height
        }
        // Averaging example: indices with x 0.4 and 0.6 on a width of 100 give (40 + 60) / 2 = 50.
        point.x /= landmarkIndices.size.toDouble()
        point.y /= landmarkIndices.size.toDouble()
        pp.point = point
        return pp
    }

    companion object {
        /** Copies the frame's pixels into the cached bitmap, sends it to the face mesh and releases the frame. */
        private fun trackFrame(frame: AnuraVideoFrame, tracker: MediaPipeFaceTracker) {
            try {
                val bitmap = tracker.cachedBitmap ?: return
                if (bitmap.isRecycled) return
                // The frame's raw bytes are copied as-is into the bitmap's ARGB_8888 pixel buffer.
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.pixelData))
                tracker.faceMesh?.send(bitmap, frame.timestamp)
            } finally {
                frame.release()
            }
        }
    }
}
