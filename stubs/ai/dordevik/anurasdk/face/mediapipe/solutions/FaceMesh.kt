// Stand-in for the face mesh solution: landmarks spread over the bounds of the pixels that differ from the corner colour; a frame of one colour has no face.
package ai.dordevik.anurasdk.face.mediapipe.solutions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.mediapipe.formats.proto.LandmarkProto
import com.google.mediapipe.solutions.facemesh.FaceMeshOptions
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class FaceMeshResult(private val faces: List<LandmarkProto.NormalizedLandmarkList>, private val timestamp: Long) {
    fun multiFaceLandmarks(): List<LandmarkProto.NormalizedLandmarkList> = faces

    fun timestamp() = timestamp
}

class FaceMesh(context: Context, private val options: FaceMeshOptions) {
    private var listener: ((FaceMeshResult) -> Unit)? = null

    fun setResultListener(listener: (FaceMeshResult) -> Unit) { this.listener = listener }

    fun send(bitmap: Bitmap, timestamp: Long) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val background = pixels[0]
        var minX = width; var minY = height; var maxX = -1; var maxY = -1
        for (y in 0 until height) for (x in 0 until width) {
            val p = pixels[y * width + x]
            if (abs(Color.red(p) - Color.red(background)) + abs(Color.green(p) - Color.green(background)) +
                abs(Color.blue(p) - Color.blue(background)) > 48) {
                if (x < minX) minX = x; if (x > maxX) maxX = x; if (y < minY) minY = y; if (y > maxY) maxY = y
            }
        }
        // At most one face is returned even when maxNumFaces is above one, and every z is 0,
        // whereas MediaPipe's face mesh returns up to maxNumFaces faces with a relative depth in
        // z.
        val faces = if (maxX < 0 || options.maxNumFaces < 1) emptyList() else {
            // A sunflower spiral fills the ellipse inscribed in the bounds, normalised to the frame.
            val count = if (options.refineLandmarks) 478 else 468
            val cx = (minX + maxX + 1) / 2f; val cy = (minY + maxY + 1) / 2f
            val rx = (maxX + 1 - minX) / 2f; val ry = (maxY + 1 - minY) / 2f
            listOf(LandmarkProto.NormalizedLandmarkList(List(count) { i ->
                val r = sqrt((i + 0.5f) / count); val a = i * 2.3999632f
                LandmarkProto.NormalizedLandmark((cx + r * cos(a) * rx) / width, (cy + r * sin(a) * ry) / height, 0f)
            }))
        }
        listener?.invoke(FaceMeshResult(faces, timestamp))
    }

    fun close() { listener = null }
}
