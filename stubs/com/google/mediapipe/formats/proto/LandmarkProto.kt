// Stand-in for MediaPipe's landmark messages: normalised landmarks and their lists.
package com.google.mediapipe.formats.proto

class LandmarkProto private constructor() {
    /**
     * MediaPipe's landmark message also carries visibility and presence, which this one lacks.
     */
    class NormalizedLandmark(val x: Float, val y: Float, val z: Float)

    class NormalizedLandmarkList(val landmarkList: List<NormalizedLandmark>)
}
