// Stand-in for the Anura SDK's tracker overlay: draws the face target box and the measurement progress, and reports its size.
package ai.dordevik.anurasdk.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

abstract class AbstractTrackerView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface TrackerViewListener {
        fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    }

    private var listener: TrackerViewListener? = null
    private val paint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 8f }
    private var faceTargetBox: Rect? = null
    private var imageWidth = 0f
    private var imageHeight = 0f
    private var duration = 0.0
    private var mask = false
    private var progressShown = false
    private var progress = 0f
    private var trackerGood = false
    private var histogramsShown = false
    private var histogramsGood = false
    private var histograms = FloatArray(0)
    private var regionCenters = FloatArray(0)

    fun setListener(listener: TrackerViewListener) { this.listener = listener }
    fun setImageDimension(width: Float, height: Float) { imageWidth = width; imageHeight = height }
    fun setMeasurementDuration(seconds: Double) { duration = seconds }
    fun setFaceTargetBox(box: Rect) { faceTargetBox = box; invalidate() }
    fun showMask(show: Boolean) { mask = show; invalidate() }
    fun showMeasurementProgress(show: Boolean) { progressShown = show; invalidate() }
    fun setMeasurementProgress(percent: Float) { progress = percent; invalidate() }
    fun flipTrackerColor(good: Boolean) { trackerGood = good; invalidate() }
    fun showHistograms(show: Boolean) { histogramsShown = show; invalidate() }
    fun flipHistoColor(good: Boolean) { histogramsGood = good; invalidate() }
    fun setHistograms(histograms: FloatArray, regionCenters: FloatArray) { this.histograms = histograms; this.regionCenters = regionCenters; invalidate() }
    fun destroy() { listener = null }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        listener?.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        val box = faceTargetBox ?: return
        if (mask) {
            paint.color = if (trackerGood) Color.GREEN else Color.RED
            canvas.drawOval(box.left.toFloat(), box.top.toFloat(), box.right.toFloat(), box.bottom.toFloat(), paint)
        }
        if (progressShown) {
            paint.color = Color.WHITE
            canvas.drawLine(box.left.toFloat(), box.bottom + 24f, box.left + box.width() * progress / 100f, box.bottom + 24f, paint)
        }
    }
}
