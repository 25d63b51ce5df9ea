// Stand-in for the Anura UI kit's display helper: gives the screen brightness back to the system.
package ai.dordevik.anuracream.utils

import android.app.Activity
import android.view.WindowManager

object DisplayUtil {
    fun resumeScreenBrightness(activity: Activity) {
        activity.window.attributes = activity.window.attributes.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }
}
