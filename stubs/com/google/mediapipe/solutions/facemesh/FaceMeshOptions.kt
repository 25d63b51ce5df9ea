// Stand-in for MediaPipe's face mesh options and their builder.
package com.google.mediapipe.solutions.facemesh

/**
 * Options copied once from a builder whose setters each store one value and return the builder for
 * chaining.
 */
class FaceMeshOptions private constructor(builder: Builder) {
    val staticImageMode = builder.staticImageMode
    val maxNumFaces = builder.maxNumFaces
    val refineLandmarks = builder.refineLandmarks
    val minTrackingConfidence = builder.minTrackingConfidence
    val runOnGpu = builder.runOnGpu

    class Builder {
        internal var staticImageMode = false
        internal var maxNumFaces = 1
        internal var refineLandmarks = false
        internal var minTrackingConfidence = 0.5f
        internal var runOnGpu = false

        fun setStaticImageMode(value: Boolean) = apply { staticImageMode = value }
        fun setMaxNumFaces(value: Int) = apply { maxNumFaces = value }
        fun setRefineLandmarks(value: Boolean) = apply { refineLandmarks = value }
        fun setMinTrackingConfidence(value: Float) = apply { minTrackingConfidence = value }
        fun setRunOnGpu(value: Boolean) = apply { runOnGpu = value }
        fun build() = FaceMeshOptions(this)
    }

    companion object {
        fun builder() = Builder()
    }
}
