/*
 * Runs the MediaPipe face tracker under Robolectric on synthetic 480 × 640 RGBA frames. The
 * listener queues either the tracked faces map or a face count of zero, and track() waits up to 10
 * s for the first entry. One test checks the face rectangle against the drawn block and recomputes
 * a pose point from a direct FaceMesh run; the other checks that a black frame reports no face.
 */
package com.torrelio.dvcanura

import ai.dordevik.anurasdk.core.AnuraVideoFrame
import ai.dordevik.anurasdk.core.VideoFormat
import ai.dordevik.anurasdk.face.FaceTrackerAdapterListener
import ai.dordevik.anurasdk.face.MediaPipeFaceTracker
import ai.dordevik.anurasdk.face.mediapipe.solutions.FaceMesh
import ai.dordevik.dfx.Face
import android.graphics.Bitmap
import com.google.mediapipe.formats.proto.LandmarkProto
import com.google.mediapipe.solutions.facemesh.FaceMeshOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediaPipeFaceTrackerTest {
    private val format = VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 480, 640)
    private val heard = LinkedBlockingQueue<Any>()
    private val tracker = MediaPipeFaceTracker(RuntimeEnvironment.getApplication()).also {
        it.open(object : FaceTrackerAdapterListener {
            // Only a count of zero is queued, so a frame with a face yields the faces map and a
            // blank frame yields 0.
            override fun onFaceDetected(count: Int) { if (count == 0) heard.add(count) }
            override fun onFacePointsTracked(faces: Map<String, Face>) { heard.add(faces) }
        })
    }

    /** A frame with a skin-coloured block on black, or all black. */
    private fun pixels(face: Boolean) = ByteArray(480 * 640 * 4) { i ->
        val x = i / 4 % 480; val y = i / 4 / 480
        // Byte 3 of each pixel is alpha, -1 (0xFF). Inside the block (x 100..299, y 150..449) the
        // colour bytes are 200, 170 and 140, i.e. 200 minus 30 per channel; everywhere else they
        // are 0.
        if (i % 4 == 3) -1 else if (face && x in 100 until 300 && y in 150 until 450) (200 - 30 * (i % 4)).toByte() else 0
    }

    private fun track(pixels: ByteArray): Any {
        tracker.track(AnuraVideoFrame(format, pixels, 1L), arrayOf())
        // poll returns null if nothing is heard within 10 s, and !! then fails the test.
        return heard.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun faceGivesItsRectangleAndPosePoints() {
        val pixels = pixels(face = true)
        @Suppress("UNCHECKED_CAST") val face = (track(pixels) as Map<String, Face>)["1"]!!
        val rect = face.faceRect
        // The block spans 200 × 300 pixels from (100, 150), and each rectangle value may be off by
        // up to 8.
        listOf(rect.x to 100, rect.y to 150, rect.width to 200, rect.height to 300).forEach { (got, want) -> assertEquals(want.toDouble(), got.toDouble(), 8.0) }
        // Each MPEG-4 point is the mean of its mesh landmarks in frame pixels.
        var mesh: List<LandmarkProto.NormalizedLandmark> = emptyList()
        FaceMesh(RuntimeEnvironment.getApplication(), FaceMeshOptions.builder().setMaxNumFaces(1).build()).apply {
            setResultListener { mesh = it.multiFaceLandmarks()[0].landmarkList }
            // ARGB_8888 bitmaps hold their bytes in RGBA order, so the pixel bytes are copied in
            // unchanged; mesh is read right after send, so the listener must have run by then.
            send(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(ByteBuffer.wrap(pixels)) }, 1L)
        }
        val point = face.posePoints["13.6"]!!.point
        // Landmarks are normalised, so x scales by the 480-pixel width and y by the 640-pixel
        // height; the 0.01 tolerance allows only rounding.
        assertEquals((mesh[137].x + mesh[93].x + mesh[132].x) / 3.0 * 480, point.x, 0.01)
        assertEquals((mesh[137].y + mesh[93].y + mesh[132].y) / 3.0 * 640, point.y, 0.01)
        assertTrue(face.posePoints.keys.containsAll(listOf("5", "337", "18", "432")))
    }

    @Test
    fun blankFrameHasNoFace() {
        assertEquals(0, track(pixels(face = false)))
    }
}
