// Stand-in for the Anura SDK's log helper: android.util.Log behind a switch.
package ai.dordevik.anurasdk.utils

import android.util.Log

object AnuLogUtil {
    private var showLog = true

    fun setShowLog(show: Boolean) { showLog = show }

    fun d(tag: String, message: String) { if (showLog) Log.d(tag, message) }

    fun e(tag: String, message: String, error: Throwable? = null) { if (showLog) Log.e(tag, message, error) }
}
