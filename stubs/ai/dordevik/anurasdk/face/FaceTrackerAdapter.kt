// Stand-in for the Anura SDK's face tracker plug-in point: the pipeline hands frames to an adapter and hears about faces.
package ai.dordevik.anurasdk.face

import ai.dordevik.anurasdk.core.AnuraVideoFrame
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.dfx.Face

interface FaceTrackerAdapterListener {
    fun onFaceDetected(count: Int)
    fun onFacePointsTracked(faces: Map<String, Face>)
}

interface FaceTrackerAdapter {
    fun open(listener: FaceTrackerAdapterListener): AnuraError
    fun track(frame: AnuraVideoFrame, attributes: Array<String>): AnuraError
    fun setTrackingRegion(x: Int, y: Int, width: Int, height: Int)
    fun stopTrack()
    fun close()
}
