// Stand-in for the DFX extraction library's data types: tracked faces and pose points, chunk payloads and face constraints.
package ai.dordevik.dfx

import org.opencv.core.Point3
import org.opencv.core.Rect

class PosePoint {
    var point = Point3()
    var quality = 0f
    var valid = false
}

class Face {
    var id = ""
    var poseValid = false
    var faceRect = Rect()
    var posePoints: Map<String, PosePoint> = HashMap()
}

/** The mean green value of each measured frame of one chunk. */
class ChunkPayload(val chunkOrder: Int, val signal: FloatArray)

class ConstraintResult {
    enum class ConstraintStatus { Good, Warn, Error }

    enum class ConstraintReason {
        FACE_NONE, FACE_OFFTARGET, FACE_DIRECTION, FACE_FAR, FACE_MOVEMENT, CAMERA_MOVEMENT, IMAGE_BACKLIT,
        IMAGE_DARK, LOW_FPS, UNKNOWN
    }

    companion object {
        /** Constraints are named after their reasons. */
        fun getConstraintReasonFromString(constraint: String): ConstraintReason =
            ConstraintReason.values().firstOrNull { it.name == constraint } ?: ConstraintReason.UNKNOWN
    }
}
