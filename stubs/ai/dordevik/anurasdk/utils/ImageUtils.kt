// Stand-in for the Anura SDK's image helpers: where the face should sit, in view pixels.
package ai.dordevik.anurasdk.utils

import android.graphics.Rect
import kotlin.math.max

object ImageUtils {
    /** The frame fills the view (centre crop); the box takes the middle 60% of the frame's width. */
    fun getFaceTargetBox(viewWidth: Int, viewHeight: Int, imageWidth: Int, imageHeight: Int, isOval: Boolean): Rect {
        val scale = max(viewWidth / imageWidth.toFloat(), viewHeight / imageHeight.toFloat())
        val halfWidth = imageWidth * 0.3f * scale
        val halfHeight = if (isOval) halfWidth * 4 / 3 else halfWidth
        val cx = viewWidth / 2f
        val cy = viewHeight / 2f
        return Rect((cx - halfWidth).toInt(), (cy - halfHeight).toInt(), (cx + halfWidth).toInt(), (cy + halfHeight).toInt())
    }
}
