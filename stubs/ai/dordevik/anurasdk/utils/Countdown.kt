// Stand-in for the Anura SDK's countdown: ticks once a second on the main looper, then ends.
package ai.dordevik.anurasdk.utils

import android.os.Handler
import android.os.Looper

interface Countdown {
    interface Listener {
        fun onCountdownTick(value: Int)
        fun onCountdownEnd()
        fun onCountdownCancel()
    }

    fun start()
    fun cancel()
    fun stop()
}

class DefaultCountdown(private val seconds: Int, private val listener: Countdown.Listener) : Countdown {
    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    override fun start() {
        stop()
        running = true
        for (i in 0..seconds) {
            handler.postDelayed({
                if (i < seconds) listener.onCountdownTick(seconds - i) else { running = false; listener.onCountdownEnd() }
            }, i * 1000L)
        }
    }

    override fun cancel() {
        if (!running) return
        stop()
        listener.onCountdownCancel()
    }

    override fun stop() {
        running = false
        handler.removeCallbacksAndMessages(null)
    }
}
