// Stand-in for the Anura UI kit's measurement view: preview surface, tracker overlay, logo, prompt, countdown, heart rate and light stars.
package ai.dordevik.anuracream.ui.views

import ai.dordevik.anurasdk.views.AbstractTrackerView
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration
import android.content.Context
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

class MeasurementView(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    /** Holds the renderer of the camera preview, which the stand-in does not draw. */
    class PreviewView(context: Context) : View(context) {
        var renderer: GLSurfaceView.Renderer? = null
            private set

        fun setRenderer(renderer: GLSurfaceView.Renderer?) { this.renderer = renderer }
    }

    private class TrackerView(context: Context) : AbstractTrackerView(context)

    val trackerImageView = PreviewView(context)
    val tracker: AbstractTrackerView = TrackerView(context)
    val anuraIconIv = ImageView(context)
    private val prompt = text(18f, ALIGN_PARENT_BOTTOM, CENTER_HORIZONTAL)
    private val countdown = text(64f, CENTER_IN_PARENT)
    private val heartRate = text(28f, ALIGN_PARENT_RIGHT, CENTER_VERTICAL)
    private val stars = text(20f, ALIGN_PARENT_BOTTOM, ALIGN_PARENT_LEFT)
    private var configuration = MeasurementUIConfiguration()

    init {
        setBackgroundColor(Color.BLACK)
        addView(trackerImageView, 0, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(tracker, 1, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(anuraIconIv, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    private fun text(size: Float, vararg rules: Int) = TextView(context).also {
        it.textSize = size
        it.setTextColor(Color.WHITE)
        it.setShadowLayer(4f, 0f, 0f, Color.BLACK)
        it.gravity = Gravity.CENTER
        addView(it, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rules.forEach { rule -> addRule(rule) } })
    }

    fun setMeasurementUIConfiguration(configuration: MeasurementUIConfiguration) { this.configuration = configuration }

    fun setPromptMsg(message: String) { prompt.text = message }

    fun setCountdown(value: String) { countdown.text = value }

    fun showHeartRate(show: Boolean) { heartRate.visibility = if (show) VISIBLE else GONE }

    fun setHeartRate(value: String) { heartRate.text = value }

    fun startHeartBeating() {
        heartRate.startAnimation(ScaleAnimation(1f, 1.15f, 1f, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            .apply { duration = 400; repeatCount = Animation.INFINITE; repeatMode = Animation.REVERSE })
    }

    fun showStars(show: Boolean) { stars.visibility = if (show) VISIBLE else GONE }

    /** Light quality 0-5 as stars; a negative value clears them. */
    fun setStars(value: Float) { stars.text = if (value < 0) "" else "★".repeat(value.toInt().coerceIn(0, 5)) }

    fun setStarsPosition(left: Int, bottom: Int, right: Int, top: Int) {
        (stars.layoutParams as LayoutParams).setMargins(left, top, right, bottom)
        stars.requestLayout()
    }

    fun reset() {
        setCountdown("")
        setHeartRate("")
        heartRate.clearAnimation()
        setStars(-1f)
    }
}
